package app.reader;

import app.archive.HostConnectionDao;
import app.prefs2.Options;
import app.prefs2.VolumeInfo;
import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.SmbTransportPool;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbTransportPoolImpl;
import net.socket.FtpClient;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sessions of the network sources: the SMB v1 and v2/3 contexts of the selected hosts, the two
 * FTP connections of the selected FTP host (one browses, the other streams an open book) and the
 * archive password. Hosts are the TB_HOSTCONN records: tag is the host ("name[:port]" for SMB,
 * "name/start/folder" for FTP), mode the FTP port, lastError the user, sourceId the password.
 */
public class AppContext {

    private static AppContext instance;

    private CIFSContext smb1Context;
    private CIFSContext smb2Context;
    private Options smb1Host;
    private Options smb2Host;
    private final FtpClient ftpClient = new FtpClient();
    private final FtpClient secondaryFtpClient = new FtpClient();
    private Options ftpHost;
    private Options checkedHost;
    private int ftpHostId = -1;
    private String archivePassword;

    public static synchronized AppContext getInstance() {
        if (instance == null) instance = new AppContext();
        return instance;
    }

    private static Options readHost(int hostId) {
        HostConnectionDao dao = HostConnectionDao.open(AppContextHolder.getContext(), false);
        try {
            return dao.getHost(hostId);
        } finally {
            dao.close();
        }
    }

    private static CIFSContext createContext(Options host, String minVersion, String maxVersion) {
        Properties props = new Properties();
        props.setProperty("jcifs.smb.client.minVersion", minVersion);
        props.setProperty("jcifs.smb.client.maxVersion", maxVersion);
        props.setProperty("jcifs.smb.client.responseTimeout", "10000");
        try {
            final SmbTransportPool pool = portPool(host);
            CIFSContext base = new BaseContext(new PropertyConfiguration(props)) {
                @Override
                public SmbTransportPool getTransportPool() {
                    return pool;
                }
            };
            if (host.lastError == null || host.lastError.isEmpty()) return base.withAnonymousCredentials();
            return base.withCredentials(new NtlmPasswordAuthenticator(host.lastError, host.sourceId));
        } catch (CIFSException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The transports of a host's contexts. jcifs opens the pipe that lists a server's shares by
     * the server's name alone (no port), which goes to the default port 445: a transport asked
     * for with no port or the default one goes to the port the host names ("name:port"), the one
     * its share paths reach.
     */
    private static SmbTransportPool portPool(Options host) {
        final SmbTransportPool pool = new SmbTransportPoolImpl();
        Matcher m = Pattern.compile(":(\\d+)$").matcher(host.tag.split("/")[0]);
        if (!m.find()) return pool;
        final int port = Integer.parseInt(m.group(1));
        return (SmbTransportPool) Proxy.newProxyInstance(SmbTransportPool.class.getClassLoader(),
                new Class<?>[]{SmbTransportPool.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // The calls that take a server (name or address) have its port third; 445
                        // is what jcifs gives a URL with no port.
                        if (args != null && args.length > 2 && args[2] instanceof Integer
                                && ((Integer) args[2] <= 0 || (Integer) args[2] == 445)) {
                            args[2] = port;
                        }
                        try {
                            return method.invoke(pool, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    /** A context that speaks SMB1 only, logged on as the host's user. */
    public CIFSContext createSmb1Context(Options host) {
        return createContext(host, "SMB1", "SMB1");
    }

    /** A context that speaks SMB 2.0.2 to 3.1.1, logged on as the host's user. */
    public CIFSContext createSmb2Context(Options host) {
        return createContext(host, "SMB202", "SMB311");
    }

    /** Makes the saved host the SMB1 session and hands out its context. */
    public CIFSContext selectSmbServer(int hostId) {
        smb1Host = readHost(hostId);
        return smb1Context = createSmb1Context(smb1Host);
    }

    /** Makes the saved host the SMB2/3 session and hands out its context. */
    public CIFSContext selectSmb2Server(int hostId) {
        smb2Host = readHost(hostId);
        return smb2Context = createSmb2Context(smb2Host);
    }

    public CIFSContext getSmb1Context() {
        return smb1Context;
    }

    public CIFSContext getSmb2Context() {
        return smb2Context;
    }

    /** The record of the SMB1 session's host. */
    public Options getSmb1Host() {
        return smb1Host;
    }

    /** The record of the SMB2/3 session's host. */
    public Options getSmb2Host() {
        return smb2Host;
    }

    /** The record of the FTP host, read when it is not loaded yet. */
    public Options getFtpHost() {
        prepareFtp();
        return ftpHost;
    }

    /**
     * Reads the record of the FTP host last selected when another one (or none) is loaded, so
     * getVolumeInfo tells which host the session is on.
     */
    public void prepareFtp() {
        if (ftpHostId >= 0 && (ftpHost == null || ftpHost.sortOrder != ftpHostId)) ftpHost = readHost(ftpHostId);
    }

    /** Loads the FTP host with this id and logs both connections on to it. */
    public FtpClient connectFtp(String archivePassword, int hostId) {
        loadFtpServer(archivePassword, hostId);
        return resetSession();
    }

    /** Remembers the archive password and which FTP host is meant. */
    public void selectFtpServer(String archivePassword, int hostId) {
        this.archivePassword = archivePassword;
        this.ftpHostId = hostId;
    }

    /** Reads the record of the FTP host; resetSession connects to it. */
    public void loadFtpServer(String archivePassword, int hostId) {
        selectFtpServer(archivePassword, hostId);
        ftpHost = readHost(hostId);
    }

    public String getArchivePassword() {
        return archivePassword;
    }

    /**
     * The host record as a volume: the tag splits into the host name (path) and the start folder
     * (suffix); the position is the record's id.
     */
    public VolumeInfo resolveVolume(Options host) {
        checkedHost = host;
        return toVolume(host);
    }

    private static VolumeInfo toVolume(Options host) {
        return new VolumeInfo(host.label, host.tag, host.lastError, host.tag, host.mode, 0, 0, 1, host.sortOrder, 1);
    }

    public VolumeInfo getVolumeInfo() {
        return ftpHost == null ? null : toVolume(ftpHost);
    }

    /**
     * A new connection to the volume of the host last resolved, logged on and in its start
     * folder; null when the server refuses the logon.
     */
    public FtpClient connect(VolumeInfo volume) throws IOException {
        FtpClient client = new FtpClient();
        return logOn(client, volume, checkedHost) ? client : null;
    }

    private static boolean logOn(FtpClient client, VolumeInfo volume, Options host) throws IOException {
        String name = volume.getPath();
        if (volume.getPort() > 0 && name.indexOf(':') < 0) name += ":" + volume.getPort();
        if (!client.connect(name, host.lastError, host.sourceId)) return false;
        client.changeWorkingDirectory(volume.getSuffix());
        return true;
    }

    /**
     * Drops both FTP connections and logs them on again to the loaded host, in its start folder.
     * A refused or failed logon leaves the client disconnected, which its next command reports.
     */
    public FtpClient resetSession() {
        synchronized (ftpClient) {
            try {
                prepareFtp();
                VolumeInfo volume = toVolume(ftpHost);
                if (logOn(ftpClient, volume, ftpHost)) logOn(secondaryFtpClient, volume, ftpHost);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ftpClient;
    }

    /**
     * The connection the browser lists with. It carries one command or transfer at a time, so the
     * list's cover scan, listing, opening, file operations and search each hold it (synchronized
     * on it) while they use it.
     */
    public FtpClient getFtpClient() {
        return ftpClient;
    }

    /** The second connection, which streams an open book while the first one lists. */
    public FtpClient getSecondaryFtpClient() {
        return secondaryFtpClient;
    }

    /**
     * The block that random reads over FTP fetch at a time. No setting holds one, so 0 leaves
     * the reader's own default.
     */
    public int getFtpBlockSize() {
        return 0;
    }
}
