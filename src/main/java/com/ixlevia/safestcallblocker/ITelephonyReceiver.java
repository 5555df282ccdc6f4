package com.ixlevia.safestcallblocker;

public class ITelephonyReceiver {

}
