/*
 * Declares methods to end a call, answer a ringing call and silence the ringer.
 */
package com.ixlevia.safestcallblocker;

interface ITelephony {
    boolean endCall();
    void answerRingingCall();
    void silenceRinger();
}
