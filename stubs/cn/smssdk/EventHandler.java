// Stand-in for the SMS verification SDK (a sign-in service, not served by any registry here):
// the callback the app registers to hear how a code request or a code check ended.
package cn.smssdk;

/**
 * Receives the outcome of {@link SMSSDK#getVerificationCode} and
 * {@link SMSSDK#submitVerificationCode}. Called on the SDK's background thread.
 */
public class EventHandler {

    /**
     * @param event  {@link SMSSDK#EVENT_GET_VERIFICATION_CODE} or
     *               {@link SMSSDK#EVENT_SUBMIT_VERIFICATION_CODE}
     * @param result {@link SMSSDK#RESULT_COMPLETE} or {@link SMSSDK#RESULT_ERROR}
     * @param data   null on success; on error a Throwable whose toString() is
     *               "java.lang.Throwable: {json}" with a "detail" message in the JSON
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
