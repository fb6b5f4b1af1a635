// Stand-in for the DSBridge library's CompletionHandler: how a Java method answers a page's asynchronous call.
package wendu.dsbridge;

/**
 * Given to a method of the form (Object args, CompletionHandler handler); complete hands the
 * answer to the page's callback (once: the callback is dropped afterwards).
 */
public interface CompletionHandler<T> {

    void complete(T retValue);

    /**
     * Lacks DSBridge's setProgressData for partial answers.
     */
    void complete();
}
