/*
 * Holds the evaluation server addresses in two groups, main and cn, all in static state shared by
 * every caller. The static initializer fills a six-entry main pool and a three-entry cn pool and
 * makes each group's current address a fixed default host. rotateMainAddress draws a random main
 * entry, makes it current and removes it from the pool until resetMainList refills it; pickBackup
 * draws a random entry whose host starts differently from a given one. randomHost and hostAt
 * select from two separate fixed host arrays.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.util.ArrayList;
import java.util.Random;

/**
 * 服务器地址配置
 */
public class ServerConfig {

    private static final String HOST_EVAL = "primary.example";
    private static final String HOST_MAIN_1 = "203.0.113.1";
    private static final String HOST_MAIN_2 = "203.0.113.2";
    private static final String HOST_MAIN_3 = "203.0.113.3";
    private static final String HOST_MAIN_4 = "203.0.113.4";
    private static final String HOST_MAIN_5 = "203.0.113.5";
    private static final String HOST_MAIN_6 = "203.0.113.6";
    private static final String HOST_MAIN_7 = "203.0.113.7";
    private static final String HOST_MAIN_8 = "203.0.113.8";
    private static final String HOST_MAIN_9 = "203.0.113.9";
    private static final int PORT_MAIN = 8085;
    private static final int PORT_BACKUP = 18085;
    /**
     * Three hosts for randomHost and hostAt, separate from mainList.
     */
    private static final String[] HOSTS_MAIN = new String[]{HOST_MAIN_7,HOST_MAIN_9,HOST_MAIN_8};
    public static final int PORT_HTTP = 80;

    public static final int PORT_HTTP_CN = 80;
    private static final String HOST_CN_EVAL = "secondary.example";
    private static final String HOST_CN_1 = "203.0.113.10";
    private static final String HOST_CN_2 = "203.0.113.11";
    private static final String HOST_CN_3 = "203.0.113.12";
    private static final String HOST_CN_4 = "203.0.113.13";
    private static final String HOST_CN_5 = "203.0.113.13";
    private static final String HOST_CN_6 = "203.0.113.14";
    private static final String HOST_CN_7 = "203.0.113.15";
    /**
     * Two of these four entries hold the same string, so randomHost(true) returns that host half
     * of the time.
     */
    private static final String[] HOSTS_CN = new String[]{HOST_CN_6,HOST_CN_4,HOST_CN_7,HOST_CN_5};

    private static ArrayList mainList = new ArrayList(6);
    private static ArrayList cnList = new ArrayList(3);

    private static ServerAddress mainAddress;
    private static ServerAddress cnAddress;
    private static Random random;

    static {
        initMainList();
        initCnList();
        // Created after the lists, which works because filling them draws no random numbers.
        random = new Random();
    }

    private static void initMainList() {
        mainList.add(new ServerAddress(HOST_MAIN_3, PORT_MAIN));
        mainList.add(new ServerAddress(HOST_MAIN_4, PORT_MAIN));
        mainList.add(new ServerAddress(HOST_MAIN_5, PORT_MAIN));
        mainList.add(new ServerAddress(HOST_MAIN_6, PORT_MAIN));
        mainList.add(new ServerAddress(HOST_MAIN_1, PORT_MAIN));
        mainList.add(new ServerAddress(HOST_MAIN_2, PORT_MAIN));
        mainAddress = defaultMainAddress();
    }

    private static void initCnList() {
        cnList.add(new ServerAddress(HOST_CN_2, PORT_BACKUP));
        cnList.add(new ServerAddress(HOST_CN_3, PORT_BACKUP));
        cnList.add(new ServerAddress(HOST_CN_1, PORT_BACKUP));
        cnAddress = defaultCnAddress();
    }

    public static ServerAddress defaultMainAddress() {
        return new ServerAddress(HOST_EVAL,PORT_MAIN);
    }

    public static ServerAddress defaultCnAddress() {
        return new ServerAddress(HOST_CN_EVAL, PORT_BACKUP);
    }

    public static String randomHost(boolean cn){
        if (cn){
            return HOSTS_CN[random.nextInt(HOSTS_CN.length)];
        }else {
            return HOSTS_MAIN[random.nextInt(HOSTS_MAIN.length)];
        }
    }

    /**
     * index must be 0 to 2 for main or 0 to 3 for cn, otherwise an ArrayIndexOutOfBoundsException
     * is thrown.
     */
    public static String hostAt(int index, boolean cn){
        if (cn){
            return HOSTS_CN[index];
        }else {
            return HOSTS_MAIN[index];
        }
    }

    /**
     * Compares only the first four characters of the trimmed hosts, so with hosts abcd-x and
     * abcd-y one counts as the other and is drawn again. currentHost and every entry host must be
     * at least four characters long when currentHost is not null, and some entry must differ in
     * that prefix, or the loop keeps drawing.
     */
    public static ServerAddress pickBackup(String currentHost, boolean cn){
        if (cn){
            while (true){
                // cnList is never emptied in this class, so nextInt always gets a positive bound.
                int index = random.nextInt(cnList.size());
                if (currentHost != null){
                    LogBuffer.ONE.d("BackupAddress","try "+((ServerAddress)cnList.get(index)).host+" with "+currentHost);
                    if (((ServerAddress)cnList.get(index)).host.trim().substring(0,4).equals(currentHost.trim().substring(0,4))){
                        continue;
                    }
                }
                return (ServerAddress) cnList.get(index);
            }
        }else {
            // Once rotateMainAddress has taken every entry, the last one taken is all there is.
            if (mainList.isEmpty()) {
                return mainAddress;
            }
            while (true){
                int index = random.nextInt(mainList.size());
                if (currentHost != null){
                    LogBuffer.ONE.d("BackupAddress","try "+((ServerAddress)mainList.get(index)).host+" with "+currentHost);
                    if (((ServerAddress)mainList.get(index)).host.trim().substring(0,4).equals(currentHost.trim().substring(0,4))){
                        continue;
                    }
                }
                return (ServerAddress) mainList.get(index);
            }
        }
    }

    public static ServerAddress getAddress (boolean cn){
        if (cn){
            return cnAddress;
        }else {
            return mainAddress;
        }
    }

    /**
     * The main group gets PORT_HTTP here, not the PORT_MAIN stored in its address entries.
     */
    public static int getPort(boolean cn) {
        if (cn){
            return PORT_BACKUP;
        }else {
            return PORT_HTTP;
        }
    }

    /**
     * Appends the six main entries to whatever mainList still holds and puts mainAddress back to
     * the default host.
     */
    public static void resetMainList() {
        initMainList();
    }

    /**
     * Each entry becomes current at most once between resets: from a fresh pool of six, six calls
     * succeed, and the seventh returns false and leaves mainAddress as it was.
     */
    public static boolean rotateMainAddress() {
        if (mainList.size() > 0) {
            int index = random.nextInt(mainList.size());
            mainAddress = (ServerAddress) mainList.get(index);
            mainList.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Mutable pair whose toString gives host:port, so a host h with port 80 prints h:80.
     */
    public static class ServerAddress {
        public String host;
        public int port;

        public ServerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }
}
