// Stand-in for the callback type of the DSBridge JavaScript bridge library, which no registry
// reachable here serves: the page's answer to a call reaches the caller through onValue.
package wendu.dsbridge.special;

public interface OnReturnValue<T> {
    void onValue(T retValue);
}
