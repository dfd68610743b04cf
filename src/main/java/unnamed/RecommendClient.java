package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class RecommendClient {
    public int index;
    public int itemCount;
    public String[] itemNames;
    public int[] itemValues;
    public int bonus;
    public String[] lines;

    public static int fetchValue(String key, StringBuffer out) {
        return -1;
    }

    public static int requestItem(int id, String queryId) {
        return -1;
    }

    public static int query(String name, String password, StringBuffer out) {
        return -1;
    }

    public static int search(int type, String key, String category, StringBuffer out) {
        return -1;
    }

    public static HttpConnection openConnection() throws IOException {
        throw new IOException();
    }

    public static DataOutputStream openOutput(HttpConnection connection, int version) throws IOException {
        throw new IOException();
    }

    public static DataInputStream openInput(HttpConnection connection) throws IOException {
        throw new IOException();
    }

    public static DataInputStream openDownload(int gameId, int jarType, String sessionId) {
        return null;
    }

    public int load(DataInputStream in) {
        return -1;
    }
}
