package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The score server's client: one POST per call to the URL in the JAD property SCORESERVERURL.
 * A request is an int version, the phone's id (UTF), the call's name (UTF) and its arguments; an
 * answer starts with an int result code. An instance is one call in progress, or a downloaded
 * score table.
 */
public final class RecommendClient {
    /** The player's own rank in the table, 0 if none. */
    public int ownRank;
    public int itemCount;
    public String[] itemNames;
    public int[] itemValues;
    public String[] lines;

    private HttpConnection connection;
    private DataOutputStream request;
    private DataInputStream answer;

    /** Answer: int code, UTF value (the nickname when code > 0; -40 when the phone has no account). */
    public static int fetchValue(String key, StringBuffer out) {
        RecommendClient call = new RecommendClient();
        try {
            call.open("M7GetValue").writeUTF(key);
            return call.readText(out);
        } catch (Exception e) {
            return -1;
        } finally {
            call.close();
        }
    }

    /** Answer: int code, > 0 when the rating is taken. */
    public static int rateGame(int id, String queryId) {
        RecommendClient call = new RecommendClient();
        try {
            DataOutputStream request = call.open("M7RateGame");
            request.writeInt(id);
            request.writeUTF(queryId == null ? "" : queryId);
            return call.answer().readInt();
        } catch (Exception e) {
            return -1;
        } finally {
            call.close();
        }
    }

    /** Logs in or creates the name. Answer: int code, UTF welcome (> 0) or error text. */
    public static int login(String name, String password, StringBuffer out) {
        RecommendClient call = new RecommendClient();
        try {
            DataOutputStream request = call.open("M7Login");
            request.writeUTF(name);
            request.writeUTF(password == null ? "" : password);
            return call.readText(out);
        } catch (Exception e) {
            return -1;
        } finally {
            call.close();
        }
    }

    /** Uploads a rally's record. Answer: int code (the rank when >= 0), UTF message. */
    public static int submitScore(int type, String key, String category, StringBuffer out) {
        RecommendClient call = new RecommendClient();
        try {
            DataOutputStream request = call.open("M7SubmitScore");
            request.writeInt(type);
            request.writeUTF(key);
            request.writeUTF(category == null ? "" : category);
            return call.readText(out);
        } catch (Exception e) {
            return -1;
        } finally {
            call.close();
        }
    }

    public static HttpConnection openConnection() throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(GameMidlet.instance.getAppProperty("SCORESERVERURL"));
        connection.setRequestMethod(HttpConnection.POST);
        return connection;
    }

    /** Writes the request header: the version and the phone's id. */
    public static DataOutputStream openOutput(HttpConnection connection, int version) throws IOException {
        DataOutputStream out = connection.openDataOutputStream();
        out.writeInt(version);
        out.writeUTF(phoneId());
        return out;
    }

    public static DataInputStream openInput(HttpConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException();
        }
        return connection.openDataInputStream();
    }

    /** Asks for a table's entries from rank firstRank on; the answer is read by load. */
    public static DataInputStream openDownload(int firstRank, int entries, String table) {
        RecommendClient call = new RecommendClient();
        try {
            DataOutputStream request = call.open("M7GetScores");
            request.writeUTF(table);
            request.writeInt(firstRank);
            request.writeInt(entries);
            DataInputStream in = call.answer();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (Exception e) {
            return null;
        } finally {
            call.close();
        }
    }

    /**
     * Reads a table: int code, int own rank (0 if none), int count, then per entry UTF name, int
     * value, UTF line.
     */
    public int load(DataInputStream in) {
        try {
            int code = in.readInt();
            if (code < 0) {
                return code;
            }
            ownRank = in.readInt();
            itemCount = in.readInt();
            itemNames = new String[itemCount];
            itemValues = new int[itemCount];
            lines = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                itemNames[i] = in.readUTF();
                itemValues[i] = in.readInt();
                lines[i] = in.readUTF();
            }
            return code;
        } catch (Exception e) {
            return -1;
        }
    }

    private DataOutputStream open(String name) throws IOException {
        connection = openConnection();
        request = openOutput(connection, 1);
        request.writeUTF(name);
        return request;
    }

    private DataInputStream answer() throws IOException {
        answer = openInput(connection);
        return answer;
    }

    private int readText(StringBuffer out) throws IOException {
        int code = answer().readInt();
        out.append(answer.readUTF());
        return code;
    }

    private void close() {
        try {
            if (request != null) {
                request.close();
            }
        } catch (IOException e) {
        }
        try {
            if (answer != null) {
                answer.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    /** The phone's id, made once and kept in the record store "client". */
    private static synchronized String phoneId() throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore("client", true);
            try {
                if (store.getNumRecords() == 0) {
                    byte[] id = Long.toString(new Random().nextLong() ^ System.currentTimeMillis(), 36).getBytes();
                    store.addRecord(id, 0, id.length);
                }
                return new String(store.getRecord(1));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
}
