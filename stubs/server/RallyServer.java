/*
 * Stand-in for the game's score server, answering the calls of unnamed.RecommendClient. It keeps
 * everything in memory and answers each call from what it holds and what the call sends.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Listens on 127.0.0.1. A request body is an int version, the phone's id (UTF), the call's name
 * (UTF) and its arguments; the answer body starts with an int result code.
 */
public final class RallyServer implements HttpHandler {
    private final HttpServer http;
    /** Account name per phone id. */
    private final Map<String, String> accounts = new HashMap<String, String>();
    /** Password per account name ("" when none was given). */
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** Per rally index: the best record (packed ints, two chars each) per player name. */
    private final Map<Integer, Map<String, String>> records = new HashMap<Integer, Map<String, String>>();
    /** Rating 1..10 per phone id. */
    private final Map<String, Integer> ratings = new HashMap<String, Integer>();
    /** Game ids the recommend call answers. */
    private final List<String> recommended;

    public RallyServer(int port, List<String> recommended) throws IOException {
        this.recommended = recommended;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Arguments: the port (default 8765), then the recommended game ids. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        List<String> ids = new ArrayList<String>(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        new RallyServer(port, ids);
        System.out.println("score server stand-in on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int status = 200;
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            in.readInt();
            String phone = in.readUTF();
            answer(in.readUTF(), phone, in, new DataOutputStream(bytes));
        } catch (IOException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, status == 200 ? bytes.size() : -1);
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    private void answer(String call, String phone, DataInputStream in, DataOutputStream out) throws IOException {
        String account = accounts.get(phone);
        if (call.equals("M7GetValue")) {
            String key = in.readUTF();
            if (!key.equals("nickname")) {
                out.writeInt(-1);
                out.writeUTF("");
            } else if (account == null) {
                out.writeInt(-40);
                out.writeUTF("");
            } else {
                out.writeInt(1);
                out.writeUTF(account);
            }
        } else if (call.equals("M7Login")) {
            login(phone, in.readUTF(), in.readUTF(), out);
        } else if (call.equals("M7RateGame")) {
            int rating = in.readInt();
            if (rating < 1 || rating > 10) {
                out.writeInt(-1);
            } else {
                ratings.put(phone, rating);
                out.writeInt(ratings.size());
            }
        } else if (call.equals("M7RecommendGame")) {
            out.writeInt(1);
            out.writeInt(recommended.size());
            for (String id : recommended) {
                out.writeUTF(id);
            }
        } else if (call.equals("M7SubmitScore")) {
            submit(in.readInt(), in.readUTF(), in.readUTF(), account, out);
        } else if (call.equals("M7GetScores")) {
            String table = in.readUTF();
            int first = Math.max(0, in.readInt());
            int count = in.readInt();
            List<Entry> entries = table.equals("") ? points() : table.startsWith("rally") ? rally(Integer.parseInt(table.substring(5))) : null;
            if (entries == null) {
                out.writeInt(-1);
                return;
            }
            int own = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).name.equals(account)) {
                    own = i + 1;
                }
            }
            int end = Math.min(entries.size(), first + Math.max(0, count));
            out.writeInt(1);
            out.writeInt(own);
            out.writeInt(Math.max(0, end - first));
            for (int i = first; i < end; i++) {
                out.writeUTF(entries.get(i).name);
                out.writeInt(entries.get(i).value);
                out.writeUTF(entries.get(i).line);
            }
        } else {
            throw new IOException(call);
        }
    }

    /** A new name is created; a name held by another phone needs its password. */
    private void login(String phone, String name, String password, DataOutputStream out) throws IOException {
        String owner = null;
        for (Map.Entry<String, String> entry : accounts.entrySet()) {
            if (entry.getValue().equals(name)) {
                owner = entry.getKey();
            }
        }
        if (owner != null && !owner.equals(phone) && (password.length() == 0 || !password.equals(passwords.get(name)))) {
            out.writeInt(-41);
            out.writeUTF("The name " + name + " is taken.");
            return;
        }
        boolean known = passwords.containsKey(name);
        if (!known) {
            passwords.put(name, password);
        }
        accounts.remove(owner);
        accounts.put(phone, name);
        out.writeInt(1);
        out.writeUTF((known ? "Welcome back, " : "Welcome, ") + name + "!");
    }

    /** Keeps the record when it is the name's best time; answers the rank. */
    private void submit(int rally, String record, String name, String account, DataOutputStream out) throws IOException {
        if (name.length() == 0) {
            name = account;
        }
        if (name == null || record.length() < 8) {
            out.writeInt(-1);
            out.writeUTF("");
            return;
        }
        Map<String, String> table = records.get(rally);
        if (table == null) {
            table = new HashMap<String, String>();
            records.put(rally, table);
        }
        String best = table.get(name);
        if (best == null || time(record) < time(best)) {
            table.put(name, record);
        }
        List<Entry> entries = rally(rally);
        int rank = 1;
        while (!entries.get(rank - 1).name.equals(name)) {
            rank++;
        }
        out.writeInt(rank);
        out.writeUTF("You are " + rank + ordinal(rank) + " on this rally.");
    }

    /** The rally's records, fastest first. */
    private List<Entry> rally(int rally) {
        List<Entry> entries = new ArrayList<Entry>();
        Map<String, String> table = records.get(rally);
        if (table != null) {
            for (Map.Entry<String, String> record : table.entrySet()) {
                entries.add(new Entry(record.getKey(), time(record.getValue()), record.getValue()));
            }
        }
        entries.sort((a, b) -> a.value != b.value ? Integer.compare(a.value, b.value) : a.name.compareTo(b.name));
        return entries;
    }

    /** Points per player: 10 for a rally's first place down to 1 for its tenth, summed over the rallies. */
    private List<Entry> points() {
        Map<String, Integer> sums = new TreeMap<String, Integer>();
        for (Integer rally : records.keySet()) {
            List<Entry> entries = rally(rally);
            for (int i = 0; i < entries.size(); i++) {
                Integer sum = sums.get(entries.get(i).name);
                sums.put(entries.get(i).name, (sum == null ? 0 : sum) + Math.max(0, 10 - i));
            }
        }
        List<Entry> entries = new ArrayList<Entry>();
        for (Map.Entry<String, Integer> sum : sums.entrySet()) {
            entries.add(new Entry(sum.getKey(), sum.getValue(), ""));
        }
        entries.sort((a, b) -> Integer.compare(b.value, a.value));
        return entries;
    }

    /** The finish time of a record: its int at index 3, packed high half first. */
    private static int time(String record) {
        return record.charAt(6) << 16 | record.charAt(7);
    }

    private static String ordinal(int rank) {
        if (rank % 100 / 10 == 1) {
            return "th";
        }
        switch (rank % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    private static final class Entry {
        final String name;
        final int value;
        final String line;

        Entry(String name, int value, String line) {
            this.name = name;
            this.value = value;
            this.line = line;
        }
    }
}
