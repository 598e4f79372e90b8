/*
 * Broadcast action names used by the token and message services.
 */
package jp.ralvovik.v2.fcm_service;

public class Action {
    public static final String REFRESHED_TOKEN = "RefreshedToken";
    public static final String RECEIVED_MESSAGE = "ReceivedMessage";
}
