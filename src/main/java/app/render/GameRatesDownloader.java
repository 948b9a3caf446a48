/*
 * Fetches per-level rates from a list of socket servers on a background thread, and downloads
 * settings files over HTTP from a second server list. restart closes any previous socket,
 * refreshes total scores and builds a SocketClient, whose constructor interrupts the previous
 * worker and starts a new one. The worker tries servers in order. For each it connects, sends one
 * line of device info, arms a two-second timer that closes the socket, and reads one reply line.
 * It parses that line into level entries and hands them to the menu screen, stopping at the first
 * server that gives a valid reply.
 */
package app.render;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

class GameRatesDownloader {

    /**
     * Worker of the newest SocketClient; interrupting it makes an older worker stop at its next
     * interrupt check without publishing rates.
     */
    private Thread gameRatesThread;
    private SocketClient socketClient;

    /**
     * Servers the rate worker tries in order; if the list is empty the worker ends without
     * connecting.
     */
    ArrayList<ServerAddress> serverList = new ArrayList<>();
    /**
     * Base addresses for downloadFile, tried in order. Each host string must carry a URL scheme,
     * since java.net.URL rejects a spec with no protocol and the attempt fails as malformed.
     */
    ArrayList<ServerAddress> adServers = new ArrayList<>();

    FileHelper fileHelper = new FileHelper();

    /**
     * Returns the stored device id, creating it on first use from two random ints written one
     * after the other (12 and -7 give "12-7"). It saves the id so later calls and restarts send
     * the same value.
     */
    private String getDeviceId(){
        String deviceId = SettingsStore.readString("device_id",App.getContext());
        if(deviceId==null) {
            deviceId  = ""+ new Random().nextInt() + new Random().nextInt();
            SettingsStore.writeString("device_id",App.getContext(),deviceId);
        }
        return deviceId;
    }

    /**
     * Closing the old socket first unblocks any read the previous worker is waiting on; the new
     * SocketClient then interrupts that worker's thread.
     */
    void restart() {
        if(socketClient!=null) {
            socketClient.closeSocket();
        }
        App.getMainActivity().updateAllLevelsScore();
        socketClient = new SocketClient();
    }

    class ServerAddress {
        final private String host;
        final private int port;

        ServerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    class FileHelper {


        /**
         * Reads an app-private file line by line and drops empty lines. If opening fails the
         * result is an empty list; if reading fails midway it holds the lines read so far. The
         * reader is closed in both cases.
         */
        ArrayList<String> readFile(String fileName,Activity activity){
            BufferedReader input = null;
            ArrayList<String> lines = new ArrayList<>();
            try {
                input = new BufferedReader(
                        new InputStreamReader(activity.openFileInput(fileName)));

                String line;
                lines = new ArrayList<>();
                while ((line = input.readLine()) != null) {
                    if(!line.equalsIgnoreCase("") && line.length() != 0)
                        lines.add(line);
                }
                Log.i("FileHelper",fileName+" read success. " );
            } catch (IOException e) {
                Log.e("FileHelper", "readFile "+fileName);
                e.printStackTrace();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return lines;
        }

        void downloadFile(String fileName) {
            Log.d("FileHelper","file "+fileName+"  -start dawnloadFile");
            long startTime = System.currentTimeMillis();

            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;

            // Each server gets one attempt and the loop breaks after the first full copy. A later
            // server is tried only after an exception: I/O, URL and security errors are logged,
            // and any other throwable is reported to analytics.
            for (ServerAddress server: adServers ) {
                try {
                    connection = (HttpURLConnection) (new URL(server.host + ":" + server.port + "/" + "ad_settings"+ "/" + fileName)).openConnection();
                    connection.connect();

                    input = connection.getInputStream();
                    // Opening the stream replaces any existing file of that name in the app files
                    // directory.
                    output = new FileOutputStream(new File(App.getContext().getFilesDir() + "/"+fileName));

                    byte data[] = new byte[8];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    long downloadTime = System.currentTimeMillis()- startTime;
                    Log.d("FileHelper","file "+fileName+"  -dawnloaded. time="+ downloadTime);
                    break;
                } catch (MalformedURLException e) {
                    Log.e("FileHelper", "dawnloadFile malformed url error", e);
                } catch (IOException e) {
                    Log.e("FileHelper", "dawnloadFile io error", e);
                } catch (SecurityException e) {
                    Log.e("FileHelper", "dawnloadFile security error", e);
                } catch (Throwable e) {
                    App.getMainActivity().getMyAnalitics().sendError(e,"dawnloadFile"+fileName);
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    }

    class SocketClient {

        private Socket socket;
        private PrintWriter writer;
        private BufferedReader reader;


        class RateEntry {
            int levelId;
            int score;
            String rateName;

            RateEntry(int levelId,int score,String rateName) {
                this.levelId = levelId;
                this.score = score;
                this.rateName = rateName;
            }
        }

        SocketClient() {
            Runnable sendTask = new Runnable() {
                @Override
                public void run() {

                    for (ServerAddress server: serverList ) {
                        try{
                            Log.i("Network_Log","GameRatesDawnloader started "+ server.host);
                            connect(server.host, server.port);

                            // connect() swallows its errors, so a failed connect leaves reader and
                            // writer from any earlier attempt; null here only means no connect
                            // ever succeeded, and then the next server is tried.
                            if(reader ==null || writer ==null) {
                                continue;
                            }

                            if(Thread.currentThread().isInterrupted()) {
                                return;
                            }

                            Log.i("Network_Log","GameRatesDawnloader Socket connection created "+ server.host);

                            sendDeviceInfo();

                            if(Thread.currentThread().isInterrupted()) {
                                return;
                            }

                            // Closes the socket after a timeout so that a blocked read returns
                            Runnable checkerTask = new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the socket field when the timer starts, so it closes
                                    // the socket of the current attempt. If the sleep is
                                    // interrupted, the wait ends early and the socket is closed at
                                    // once.
                                    Socket socketPrivate = socket;
                                    try {
                                        TimeUnit.SECONDS.sleep(2);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    Log.i("Network_Log","GameRatesDawnloader checker timeout");
                                    if(!socketPrivate.isClosed()) {
                                        try {
                                            Log.i("Network_Log","GameRatesDawnloader checker close socket");
                                            socketPrivate.close();
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                }
                            };
                            App.getMainActivity().runInParallel(checkerTask);

                            Log.i("Network_Log","GameRatesDawnloader sendRequest "+ server.host);

                            // A false result means no line, a line without the end marker, or an
                            // interrupt. The socket is then closed below and the next server is
                            // tried.
                            if(receiveRates()) {
                                Log.i("Network_Log","GameRatesDawnloader ends "+ server.host);
                                closeSocket();
                                break;
                            }
                        } catch (Exception | Error e) {
                            App.getMainActivity().getMyAnalitics().sendError(e,"Exception in GameRatesDawnloader run");
                        }
                        // Also runs after an exception, so each failed server's socket is closed
                        // before the next connect.
                        closeSocket();
                    }

                }
            };

            if(gameRatesThread!=null) {
                gameRatesThread.interrupt();
            }

            gameRatesThread = App.getMainActivity().runInParallel(sendTask);
        }

        private void closeSocket() {
            try {
                if(socket!=null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends one auto-flushed line of the form "game_rate|<rate>|?!|!|!?|". The trailing marker
         * is the same one receiveRates requires in a reply.
         */
        private void sendGameRate(String rate) {
            if(writer==null) return;
            writer.println("game_rate" + "|" + rate +
                    "|"  + "?!|!|!?" + "|");
        }

        /**
         * On failure the fields keep their earlier values, and a socket created before stream
         * setup failed stays in the field.
         */
        private void connect(String address, int port) {
            try {
                socket = new Socket(InetAddress.getByName(address), port);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                writer = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e) {
                Log.e("Network_Log","Can't create connection");
                return;
            }
        }

        private boolean receiveRates() {
            if(reader==null) return false;
            String line = null;
            try {
                // Blocks until a line arrives or the server closes the connection. If the checker
                // closes the socket first, readLine throws and line stays null.
                line = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(line == null || !line.contains("|?!|!|!?|")) return false;
            // Drops everything up to and including the first "|".
            int cutPoint = line.indexOf("|");
            String ratesString = line.substring(cutPoint + "|".length());
            List<RateEntry> list = new ArrayList<>(11);
            try {
                // Parses repeated id|name|score| triples. After the cut,
                // "3|Ann|120|5|Bob|90|?!|!|!?|" gives (3,Ann,120) and (5,Bob,90). The next triple
                // has id "?!", whose parseInt throws, and the empty catch ends parsing with both
                // entries kept. A triple missing its last separator also stops the loop.
                while (ratesString.contains("|")) {
                    String idString = ratesString.substring(0, ratesString.indexOf("|"));
                    String feed = ratesString.substring(ratesString.indexOf("|") + "|".length());
                    if (!feed.contains("|")) break;
                    String name = feed.substring(0, feed.indexOf("|"));
                    feed = feed.substring(feed.indexOf("|") + "|".length());
                    if (!feed.contains("|")) break;
                    String scoreString = feed.substring(0, feed.indexOf("|"));
                    ratesString = feed.substring(feed.indexOf("|") + "|".length());

                    int id = Integer.parseInt(idString);
                    int score = Integer.parseInt(scoreString);
                    list.add(new RateEntry(id,score,name));
                }
            } catch (Exception e) {

            }

            // An interrupted worker belongs to a replaced client, so its rates are not published.
            if(Thread.currentThread().isInterrupted()) {
                return false;
            }

            // The list is published even when empty, and true stops the worker from trying further
            // servers.
            App.getMainActivity().getGlesView().renderer.inputQueue.menuScreen.setLevelRates(list);
            return true;
        }

        /**
         * The fields are device id, login, package name and total score, giving
         * "game_rate|id|login|package|score|?!|!|!?|".
         */
        private void sendDeviceInfo() {
            sendGameRate("" + getDeviceId() +
                    "|" + GameActivity.getLogin() + "|" + App.getContext().getPackageName() + "|" + App.getMainActivity().getScoreAllLevels() );
        }
    }
}
