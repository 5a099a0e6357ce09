package com.esri.arcgis.datastore.model.rabbitmq;

import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;

/**
 * Model for the RabbitMQ configuration. This class also contains methods to persist and read the
 * configuration from file.
 */
public class RabbitMQConfiguration extends JSONObject {
    
    protected static String RABBITMQ_HOME;
    protected static String ERLANG_HOME;
    protected static String ERL_EPMD_PORT;
    protected static String RABBITMQ_NODENAME;
    protected static String RABBITMQ_USE_LONGNAME;
    protected static String RABBITMQ_CONFIG_FILE;
    protected static String RABBITMQ_ADVANCED_CONFIG_FILE;
    protected static String RABBITMQ_ENABLED_PLUGINS_FILE;
    protected static String RABBITMQ_MNESIA_BASE;
    protected static String RABBITMQ_LOG_BASE;
    protected static String RABBITMQ_PID_FILE;
    protected static String RABBITMQ_ERLANG_COOKIE;
    protected static String RABBITMQ_DEFAULT_USER;
    protected static String RABBITMQ_DEFAULT_PASS;
    protected static String TCP_PORT;
    protected static String SSL_PORT;
    protected static String SSL_ENABLED;
    protected static String SSL_CA_CERT_FILE;
    protected static String SSL_CERT_FILE;
    protected static String SSL_KEY_FILE;
    
    // Decodes the JSON keys from two encoded, length-prefixed chunk lists
    static {
        String[] keys = new String[20];
        int index = 0;
        String encoded = "";
        int len = encoded.length();
        int keyLen = 20;
        int mask = 109;
        boolean secondPart = false;
        int start = -1;
        while (true) {
            start++;
            char[] charArray = encoded.substring(start, start + keyLen).toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int positionMask;
                switch (i % 7) {
                    case 0:
                        positionMask = 41;
                        break;
                    case 1:
                        positionMask = 106;
                        break;
                    case 2:
                        positionMask = 45;
                        break;
                    case 3:
                        positionMask = 86;
                        break;
                    case 4:
                        positionMask = 61;
                        break;
                    case 5:
                        positionMask = 108;
                        break;
                    default:
                        positionMask = 73;
                }
                charArray[i] = (char) (charArray[i] ^ (mask ^ positionMask));
            }
            keys[index++] = new String(charArray).intern();
            if ((start += keyLen) < len) {
                keyLen = encoded.charAt(start);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            len = encoded.length();
            keyLen = 29;
            mask = 45;
            start = -1;
        }
        RABBITMQ_HOME = keys[7];
        ERLANG_HOME = keys[10];
        ERL_EPMD_PORT = keys[2];
        RABBITMQ_NODENAME = keys[12];
        RABBITMQ_USE_LONGNAME = keys[6];
        RABBITMQ_CONFIG_FILE = keys[0];
        RABBITMQ_ADVANCED_CONFIG_FILE = keys[18];
        RABBITMQ_ENABLED_PLUGINS_FILE = keys[19];
        RABBITMQ_MNESIA_BASE = keys[17];
        RABBITMQ_LOG_BASE = keys[14];
        RABBITMQ_PID_FILE = keys[15];
        RABBITMQ_ERLANG_COOKIE = keys[13];
        RABBITMQ_DEFAULT_USER = keys[8];
        RABBITMQ_DEFAULT_PASS = keys[9];
        TCP_PORT = keys[4];
        SSL_PORT = keys[3];
        SSL_ENABLED = keys[16];
        SSL_CA_CERT_FILE = keys[1];
        SSL_CERT_FILE = keys[11];
        SSL_KEY_FILE = keys[5];
    }
    
    /**
     * Default TCP port
     */
    public static final int DEFAULT_TCP_PORT = 45672;
    /**
     * Default SSL port
     */
    public static final int DEFAULT_SSL_PORT = 45671;
    /**
     * Default Erlang EPMD port
     */
    public static final int DEFAULT_ERL_EPMD_PORT = 44369;
    
    /**
     * Constructor
     */
    public RabbitMQConfiguration() {}
    
    /**
     * Constructor
     * @param json RabbitMQ configuration as a JSON string
     */
    public RabbitMQConfiguration(String json) {
        super(json);
    }
    
    /**
     * Sets the RabbitMQ home directory.
     * @param rabbitmqHome RabbitMQ home directory
     */
    public void setRabbitmqHome(String rabbitmqHome) {
        put(RABBITMQ_HOME, rabbitmqHome);
    }
    
    /**
     * Sets the RabbitMQ home directory.
     * @param rabbitmqHome RabbitMQ home directory
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqHome(String rabbitmqHome) {
        put(RABBITMQ_HOME, rabbitmqHome);
        return this;
    }
    
    /**
     * Gets the RabbitMQ home directory.
     * @return RabbitMQ home directory
     */
    public String getRabbitmqHome() {
        return optString(RABBITMQ_HOME, null);
    }
    
    /**
     * Sets the Erlang home directory.
     * @param erlangHome Erlang home directory
     */
    public void setErlangHome(String erlangHome) {
        put(ERLANG_HOME, erlangHome);
    }
    
    /**
     * Sets the Erlang home directory.
     * @param erlangHome Erlang home directory
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withErlangHome(String erlangHome) {
        put(ERLANG_HOME, erlangHome);
        return this;
    }
    
    /**
     * Gets the Erlang home directory.
     * @return Erlang home directory
     */
    public String getErlangHome() {
        return optString(ERLANG_HOME, null);
    }
    
    /**
     * Sets the Erlang EPMD port.
     * @param port Erlang EPMD port
     */
    public void setErlEpmdPort(int port) {
        put(ERL_EPMD_PORT, port);
    }
    
    /**
     * Sets the Erlang EPMD port.
     * @param port Erlang EPMD port
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withErlEpmdPort(int port) {
        put(ERL_EPMD_PORT, port);
        return this;
    }
    
    /**
     * Gets the Erlang EPMD port.
     * @return Erlang EPMD port
     */
    public int getErlEpmdPort() {
        return optInt(ERL_EPMD_PORT, DEFAULT_ERL_EPMD_PORT);
    }
    
    /**
     * Sets the RabbitMQ node name.
     * @param nodename RabbitMQ node name
     */
    public void setRabbitmqNodeName(String nodename) {
        put(RABBITMQ_NODENAME, nodename);
    }
    
    /**
     * Sets the RabbitMQ node name.
     * @param nodename RabbitMQ node name
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqNodeName(String nodename) {
        put(RABBITMQ_NODENAME, nodename);
        return this;
    }
    
    /**
     * Gets the RabbitMQ node name.
     * @return RabbitMQ node name
     */
    public String getRabbitmqNodeName() {
        return optString(RABBITMQ_NODENAME, null);
    }
    
    /**
     * Sets whether to use RabbitMQ long name.
     * @param useLongName use RabbitMQ long name if <code>true</code>
     */
    public void setRabbitmqUseLongName(boolean useLongName) {
        put(RABBITMQ_USE_LONGNAME, useLongName);
    }
    
    /**
     * Sets whether to use RabbitMQ long name.
     * @param useLongName use RabbitMQ long name if <code>true</code>
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqUseLongName(boolean useLongName) {
        put(RABBITMQ_USE_LONGNAME, useLongName);
        return this;
    }
    
    /**
     * Gets whether to use RabbitMQ long name.
     * @return use RabbitMQ long name if <code>true</code>
     */
    public boolean getRabbitmqUseLongName() {
        return optBoolean(RABBITMQ_USE_LONGNAME, true);
    }
    
    /**
     * Sets the RabbitMQ configuration file name.
     * @param configFile RabbitMQ configuration file name
     */
    public void setRabbitmqConfigFile(String configFile) {
        put(RABBITMQ_CONFIG_FILE, configFile);
    }
    
    /**
     * Sets the RabbitMQ configuration file name.
     * @param configFile RabbitMQ configuration file name
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqConfigFile(String configFile) {
        put(RABBITMQ_CONFIG_FILE, configFile);
        return this;
    }
    
    /**
     * Gets the RabbitMQ configuration file name.
     * @return RabbitMQ configuration file name
     */
    public String getRabbitmqConfigFile() {
        return optString(RABBITMQ_CONFIG_FILE, null);
    }
    
    /**
     * Sets the RabbitMQ advanced configuration file name.
     * @param advancedConfigFile RabbitMQ advanced configuration file name
     */
    public void setRabbitmqAdvancedConfigFile(String advancedConfigFile) {
        put(RABBITMQ_ADVANCED_CONFIG_FILE, advancedConfigFile);
    }
    
    /**
     * Sets the RabbitMQ advanced configuration file name.
     * @param advancedConfigFile RabbitMQ advanced configuration file name
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqAdvancedConfigFile(String advancedConfigFile) {
        put(RABBITMQ_ADVANCED_CONFIG_FILE, advancedConfigFile);
        return this;
    }
    
    /**
     * Gets the RabbitMQ advanced configuration file name.
     * @return RabbitMQ advanced configuration file name
     */
    public String getRabbitmqAdvancedConfigFile() {
        return optString(RABBITMQ_ADVANCED_CONFIG_FILE, null);
    }
    
    /**
     * Sets the name of the file from which to read the list of RabbitMQ plugins.
     * @param pluginsFile RabbitMQ plugins file name
     */
    public void setRabbitmqEnabledPluginsFile(String pluginsFile) {
        put(RABBITMQ_ENABLED_PLUGINS_FILE, pluginsFile);
    }
    
    /**
     * Sets the name of the file from which to read the list of RabbitMQ plugins.
     * @param pluginsFile RabbitMQ plugins file name
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqEnabledPluginsFile(String pluginsFile) {
        put(RABBITMQ_ENABLED_PLUGINS_FILE, pluginsFile);
        return this;
    }
    
    /**
     * Gets the name of the file from which to read the list of RabbitMQ plugins.
     * @return RabbitMQ plugins file name
     */
    public String getRabbitmqEnabledPluginsFile() {
        return optString(RABBITMQ_ENABLED_PLUGINS_FILE, null);
    }
    
    /**
     * Sets the Mnesia directory.
     * @param mnesiaBase Mnesia directory
     */
    public void setRabbitmqMnesiaBase(String mnesiaBase) {
        put(RABBITMQ_MNESIA_BASE, mnesiaBase);
    }
    
    /**
     * Sets the Mnesia directory.
     * @param mnesiaBase Mnesia directory
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqMnesiaBase(String mnesiaBase) {
        put(RABBITMQ_MNESIA_BASE, mnesiaBase);
        return this;
    }
    
    /**
     * Gets the Mnesia directory.
     * @return Mnesia directory
     */
    public String getRabbitmqMnesiaBase() {
        return optString(RABBITMQ_MNESIA_BASE, null);
    }
    
    /**
     * Sets the log directory.
     * @param logBase log directory
     */
    public void setRabbitmqLogBase(String logBase) {
        put(RABBITMQ_LOG_BASE, logBase);
    }
    
    /**
     * Sets the log directory.
     * @param logBase log directory
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqLogBase(String logBase) {
        put(RABBITMQ_LOG_BASE, logBase);
        return this;
    }
    
    /**
     * Gets the log directory.
     * @return log directory
     */
    public String getRabbitmqLogBase() {
        return optString(RABBITMQ_LOG_BASE, null);
    }
    
    /**
     * Sets the PID file location.
     * @param pidFile PID file location
     */
    public void setRabbitmqPidFile(String pidFile) {
        put(RABBITMQ_PID_FILE, pidFile);
    }
    
    /**
     * Sets the PID file location.
     * @param pidFile PID file location
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqPidFile(String pidFile) {
        put(RABBITMQ_PID_FILE, pidFile);
        return this;
    }
    
    /**
     * Gets the PID file location.
     * @return PID file location
     */
    public String getRabbitmqPidFile() {
        return optString(RABBITMQ_PID_FILE, null);
    }
    
    /**
     * Sets the secret Erlang cookie string.
     * @param cookie secret Erlang cookie
     */
    public void setRabbitmqErlangCookie(String cookie) {
        put(RABBITMQ_ERLANG_COOKIE, cookie);
    }
    
    /**
     * Sets the secret Erlang cookie string.
     * @param cookie secret Erlang cookie
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqErlangCookie(String cookie) {
        put(RABBITMQ_ERLANG_COOKIE, cookie);
        return this;
    }
    
    /**
     * Gets the secret Erlang cookie string.
     * @return secret Erlang cookie
     */
    public String getRabbitmqErlangCookie() {
        return optString(RABBITMQ_ERLANG_COOKIE, null);
    }
    
    /**
     * Sets the RabbitMQ default user name.
     * @param defaultUser RabbitMQ default user name
     */
    public void setRabbitmqDefaultUser(String defaultUser) {
        put(RABBITMQ_DEFAULT_USER, defaultUser);
    }
    
    /**
     * Sets the RabbitMQ default user name.
     * @param defaultUser RabbitMQ default user name
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqDefaultUser(String defaultUser) {
        put(RABBITMQ_DEFAULT_USER, defaultUser);
        return this;
    }
    
    /**
     * Gets the RabbitMQ default user name.
     * @return RabbitMQ default user name
     */
    public String getRabbitmqDefaultUser() {
        return optString(RABBITMQ_DEFAULT_USER, null);
    }
    
    /**
     * Sets the RabbitMQ default user password.
     * @param defaultPass RabbitMQ default user password
     */
    public void setRabbitmqDefaultPass(String defaultPass) {
        put(RABBITMQ_DEFAULT_PASS, defaultPass);
    }
    
    /**
     * Sets the RabbitMQ default user password.
     * @param defaultPass RabbitMQ default user password
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withRabbitmqDefaultPass(String defaultPass) {
        put(RABBITMQ_DEFAULT_PASS, defaultPass);
        return this;
    }
    
    /**
     * Gets the RabbitMQ default user password.
     * @return RabbitMQ default user password
     */
    public String getRabbitmqDefaultPass() {
        return optString(RABBITMQ_DEFAULT_PASS, null);
    }
    
    /**
     * Sets the RabbitMQ TCP port.
     * @param port RabbitMQ TCP port
     */
    public void setTcpPort(int port) {
        put(TCP_PORT, port);
    }
    
    /**
     * Sets the RabbitMQ TCP port.
     * @param port RabbitMQ TCP port
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withTcpPort(int port) {
        put(TCP_PORT, port);
        return this;
    }
    
    /**
     * Gets the RabbitMQ TCP port.
     * @return RabbitMQ TCP port
     */
    public int getTcpPort() {
        return optInt(TCP_PORT, DEFAULT_TCP_PORT);
    }
    
    /**
     * Sets the RabbitMQ SSL port.
     * @param port RabbitMQ SSL port
     */
    public void setSslPort(int port) {
        put(SSL_PORT, port);
    }
    
    /**
     * Sets the RabbitMQ SSL port.
     * @param port RabbitMQ SSL port
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withSslPort(int port) {
        put(SSL_PORT, port);
        return this;
    }
    
    /**
     * Gets the RabbitMQ SSL port.
     * @return RabbitMQ SSL port
     */
    public int getSslPort() {
        return optInt(SSL_PORT, DEFAULT_SSL_PORT);
    }
    
    /**
     * Sets whether SSL should be enabled for this deployment.
     * @param sslEnabled SSL configuration
     */
    public void setSslEnabled(boolean sslEnabled) {
        put(SSL_ENABLED, sslEnabled);
    }
    
    /**
     * Sets whether SSL should be enabled for this deployment.
     * @param sslEnabled SSL configuration
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withSslEnabled(boolean sslEnabled) {
        put(SSL_ENABLED, sslEnabled);
        return this;
    }
    
    /**
     * Gets whether SSL has been configured for this deployment.
     * @return SSL configuration
     */
    public boolean getSslEnabled() {
        return optBoolean(SSL_ENABLED, false);
    }
    
    /**
     * Sets the SSL server certificate filename.
     * @param certFile SSL certificate filename
     */
    public void setSslCertFile(String certFile) {
        put(SSL_CERT_FILE, certFile);
    }
    
    /**
     * Sets the SSL server certificate filename.
     * @param certFile SSL certificate filename
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withSslCertFile(String certFile) {
        put(SSL_CERT_FILE, certFile);
        return this;
    }
    
    /**
     * Gets the SSL server certificate filename.
     * @return SSL certificate filename
     */
    public String getSslCertFile() {
        return optString(SSL_CERT_FILE, null);
    }
    
    /**
     * Sets the SSL CA certificate filename.
     * @param caCertFile SSL CA certificate filename
     */
    public void setSslCaCertFile(String caCertFile) {
        put(SSL_CA_CERT_FILE, caCertFile);
    }
    
    /**
     * Sets the SSL CA certificate filename.
     * @param caCertFile SSL CA certificate filename
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withSslCaCertFile(String caCertFile) {
        put(SSL_CA_CERT_FILE, caCertFile);
        return this;
    }
    
    /**
     * Gets the SSL CA certificate filename.
     * @return SSL CA certificate filename
     */
    public String getSslCaCertFile() {
        return optString(SSL_CA_CERT_FILE, null);
    }
    
    /**
     * Sets the SSL key filename.
     * @param keyFile SSL key filename
     */
    public void setSslKeyFile(String keyFile) {
        put(SSL_KEY_FILE, keyFile);
    }
    
    /**
     * Sets the SSL key filename.
     * @param keyFile SSL key filename
     * @return the object on which the method was called
     */
    public RabbitMQConfiguration withSslKeyFile(String keyFile) {
        put(SSL_KEY_FILE, keyFile);
        return this;
    }
    
    /**
     * Gets the SSL key filename.
     * @return SSL key filename
     */
    public String getSslKeyFile() {
        return optString(SSL_KEY_FILE, null);
    }
    
    /**
     * Stores the RabbitMQ configuration in a JSON file, encrypting the default user, default
     * password, and erlang cookie.
     * @param configuration RabbitMQ configuration
     * @param fileName JSON file name
     * @throws Exception if an error occurs
     */
    public static void persistConfigurationToFile(RabbitMQConfiguration configuration, String fileName) throws Exception {
        Cryptographer cryptographer = new Cryptographer();
        
        RabbitMQConfiguration rc = new RabbitMQConfiguration(configuration.toString());
        // Encrypt default user, default password and erlang cookie
        if (rc.getRabbitmqDefaultUser() != null) {
            rc.setRabbitmqDefaultUser(cryptographer.encryptWithPrefix(rc.getRabbitmqDefaultUser()));
        }
        if (rc.getRabbitmqDefaultPass() != null) {
            rc.setRabbitmqDefaultPass(cryptographer.encryptWithPrefix(rc.getRabbitmqDefaultPass()));
        }
        if (rc.getRabbitmqErlangCookie() != null) {
            rc.setRabbitmqErlangCookie(cryptographer.encryptWithPrefix(rc.getRabbitmqErlangCookie()));
        }
        FileUtil.writeStringToFile(fileName, rc.toString(2), true);
    }
    
    /**
     * Reads the RabbitMQ configuration from a JSON file, decrypting the default user, default
     * password, and erlang cookie.
     * @param fileName JSON file name
     * @return RabbitMQ configuration
     * @throws Exception if an error occurs
     */
    public static RabbitMQConfiguration readConfigurationFromFile(String fileName) throws Exception {
        Cryptographer cryptographer = new Cryptographer();
        
        String json = FileUtil.readFileAsString(fileName);
        RabbitMQConfiguration rc = new RabbitMQConfiguration(json);
        // Decrypt default user, default password and erlang cookie
        if (rc.getRabbitmqDefaultUser() != null) {
            rc.setRabbitmqDefaultUser(cryptographer.decryptWithPrefix(rc.getRabbitmqDefaultUser()));
        }
        if (rc.getRabbitmqDefaultPass() != null) {
            rc.setRabbitmqDefaultPass(cryptographer.decryptWithPrefix(rc.getRabbitmqDefaultPass()));
        }
        if (rc.getRabbitmqErlangCookie() != null) {
            rc.setRabbitmqErlangCookie(cryptographer.decryptWithPrefix(rc.getRabbitmqErlangCookie()));
        }
        return rc;
    }
}
