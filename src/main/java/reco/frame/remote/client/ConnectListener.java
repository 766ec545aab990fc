/*
 * Receives true after a key goes out and false when a send fails.
 */
package reco.frame.remote.client;

public interface ConnectListener {
    public void onConnectChange(boolean connected);
}
