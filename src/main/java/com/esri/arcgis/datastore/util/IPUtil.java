package com.esri.arcgis.datastore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class IPUtil {
  public static final String MCAST_ADDRESS_START;
  public static final String MCAST_ADDRESS_STOP;
  public static final String HOSTNAME_FILE;
  public static final String HOSTNAME_PROP;
  private static Pattern IPV4_PATTERN = null;
  private static Pattern IPV6_PATTERN = null;

  public static String hostIdentifier = null;
  public static Boolean useIPAsHostIdentifier = false;

  static {
    String[] strings = new String[30];
    int count = unpackStrings(strings, 0, "", '\u000f', 62);
    unpackStrings(strings, count, "", '\u001d', 104);
    encodedStrings = strings;
    decodedStrings = new String[30];
    STRING_C = decodeString(27168, 13254);
    STRING_G = decodeString(27182, -9242);
    STRING_E = decodeString(27187, -12795);
    MCAST_ADDRESS_START = decodeString(27179, 12441);
    STRING_H = decodeString(27177, 19129);
    HOSTNAME_FILE = decodeString(27186, -8128);
    STRING_F = decodeString(27173, -30644);
    MCAST_ADDRESS_STOP = decodeString(27169, -14848);
    STRING_D = decodeString(27196, 29950);
    HOSTNAME_PROP = decodeString(27177, 19129);
   IPV4_PATTERN = Pattern.compile(decodeString(27178, -13474), Pattern.CASE_INSENSITIVE);
   IPV6_PATTERN =
       Pattern.compile(decodeString(27190, -16234), Pattern.CASE_INSENSITIVE);
    init();
  }

  public static void init() {
    String hostNameFile = PathFinder.getFullPath(PathFinder.getSysETCDir(), decodeString(27170, -31927));
    if (new File(hostNameFile).exists()) {
      try {
        Properties p = new Properties();
        try (InputStream is = new FileInputStream(hostNameFile)) {
          p.load(is);
        }
        if (p == null || p.isEmpty()) {
          return;
        }

        if (p.getProperty(decodeString(27171, -19256)) != null
            && !p.getProperty(decodeString(27180, 31646)).isEmpty()) {
          hostIdentifier = p.getProperty(decodeString(27180, 31646));
          if (hostIdentifier != null) {
            hostIdentifier = StringUtil.normalize(hostIdentifier, StringUtil.UPPER);
          }
          return;

        } else if (p.getProperty(decodeString(27191, 3393))
            != null && p.getProperty(decodeString(27176, -1871)).equalsIgnoreCase(decodeString(27174, -28869))) {
          useIPAsHostIdentifier = true;
        }
        if (useIPAsHostIdentifier) {
          hostIdentifier = IPUtil.getLocalIP();
        }
      } catch (Exception e) {

      }
    }
  }

  /**
   * This method checks if two pass-in machine names are equivalent to each other or not.
   *
   * <p>For instance, if the names are equal, or one machine name is the other up to one of its
   * dots, such as a fully qualified name and its short name, the method will return a true value.
   *
   * <p>Otherwise, the method will return a false value.
   *
   * @param machineName1 is the name of machine 1.
   * @param machineName2 is the name of machine 2.
   * @return a true value if the two names refer to the same machine (i.e. location), or a false
   *     value if they refer to different machines.
   */
  public static boolean areMachineNamesTheSame(String machineName1, String machineName2) {
    DataStoreValidator.checkForNull(machineName1, machineName2);
    machineName1 = StringUtil.normalize(machineName1, StringUtil.UPPER);
    machineName2 = StringUtil.normalize(machineName2, StringUtil.UPPER);
    return machineName1.equals(machineName2) || machineName1.startsWith(machineName2 + '.')
        || machineName2.startsWith(machineName1 + '.');
  }

  /**
   * This method returns the hostname of the current computer depending on the useIP flag.
   *
   * @param useIP flag indicating whether or use the IP address or FQDN.
   * @return IP address or FQDN.
   */
  public static String getLocalHostIdentifier(boolean useIP) throws Exception {
    if (hostIdentifier != null) {
      return hostIdentifier;
    }
    if (useIP) {
      return getLocalIP();
    }

    // not using IP so return the FQDN.
    return getFQLocalHost();
  }

  /**
   * this will check if hostIdentifier is set always pick it up.
   * @param useIP flag indicating whether or use the IP address or FQDN.
   * @param useCanonicalHostName flag indicating whether or use the CanonicalHostName or FQDN.
   * @return IP address or FQDN.
   */
  public static String getLocalHostIdentifier(boolean useIP, boolean useCanonicalHostName)
      throws Exception {
    if (hostIdentifier != null) {
      return hostIdentifier;
    }
    if (useIP) {
      return getLocalIP();
    }

    // not using IP so return the FQDN.
    return getFQLocalHost(useCanonicalHostName);
  }

  public static String getHostIdentifier(String hostname, boolean useIP) throws Exception {
    if (useIP) {
      return getIPFromHost(hostname);
    }

    // not using IP so return the FQDN.
    return getFQHostName(hostname);
  }

  public static String getLocalHost() throws Exception {
    if (hostIdentifier != null) {
      return hostIdentifier;
    }

    return StringUtil.normalize(InetAddress.getLocalHost().getHostName(), StringUtil.UPPER);
  }

  public static String getUnqualifiedLocalHost() throws Exception {
    String currentHost = getLocalHost();
    if (isIpAddress(currentHost)) {
      return currentHost;
    }

    if (!currentHost.contains("")) {
      return currentHost;
    }

    return currentHost.substring(0, currentHost.indexOf(""));
  }

  public static String getUnqualifiedLocalHostIdentifier() throws Exception {
    if (useIPAsHostIdentifier) {
      return getLocalIP();
    }

    // not using IP so return the unqualified host name.
    return getUnqualifiedLocalHost();
  }

  public static String getUnqualifiedHostName(String hostname) throws Exception {
    if (hostname == null || hostname.isEmpty()) {
      return hostname;
    }

    if (!hostname.contains("")) {
      return hostname;
    }

    return hostname.substring(0, hostname.indexOf(""));
  }

  public static String getUnqualifiedHostIdentifier(String hostName) throws Exception {
    if (useIPAsHostIdentifier) {
      return getIPFromHost(hostName);
    }

    // not using IP so return the unqualified host name.
    return getUnqualifiedHostName(hostName);
  }

  public static String getFQLocalHost() throws Exception {
    return getFQLocalHost(true);
  }

  public static String getFQLocalHost(boolean useCanonicalHostName) throws Exception {
    InetAddress addr = InetAddress.getLocalHost();
    String hostAddr =
        useCanonicalHostName
            ? StringUtil.normalize(addr.getCanonicalHostName(), StringUtil.UPPER)
            : StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);

    // if we got an IP from looking up the FQDN, try for a hostname from the IP
    if (isIpAddress(hostAddr)) {
      // if the local host name is already an IP, just return the looked-up address.
      if (isIpAddress(StringUtil.normalize(addr.getHostName(), StringUtil.UPPER))) {
        return hostAddr;
      }
      // address we looked up is now an IP, so get the host name from the IP
      hostAddr = StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
    }

    return hostAddr;
  }

  public static List<String> getAllNamesForLocalHost() throws Exception {
    // Iterate over all network interface addresses on this machine.
    List<String> allIPs = new ArrayList<String>();
    Enumeration<?> nets = NetworkInterface.getNetworkInterfaces();
    while (nets.hasMoreElements()) {
      Enumeration<?> addrs = ((NetworkInterface) nets.nextElement()).getInetAddresses();
      while (addrs.hasMoreElements()) {
        String canHostName = ((InetAddress) addrs.nextElement()).getCanonicalHostName();
        String nodeIP = StringUtil.normalize(canHostName, StringUtil.UPPER);
        // normalize only the part before the separator and keep the rest as it is.
        if (canHostName.indexOf("") != -1) {
          nodeIP = StringUtil.normalize(canHostName.substring(0, canHostName.indexOf("")),
                  StringUtil.UPPER)
              + canHostName.substring(canHostName.indexOf(""));
        }
        if (!allIPs.contains(nodeIP)) {
          allIPs.add(nodeIP);
        }
      }
    }

    InetAddress fqdnName = InetAddress.getLocalHost();
    String canHostName = fqdnName.getCanonicalHostName();
    String fqdnID = StringUtil.normalize(fqdnName.getCanonicalHostName(), StringUtil.UPPER);
    if (canHostName.indexOf("") != -1) {
      fqdnID = StringUtil.normalize(canHostName.substring(0, canHostName.indexOf("")),
              StringUtil.UPPER)
          + canHostName.substring(canHostName.indexOf(""));
    }
    if (!allIPs.contains(fqdnID)) {
      // add FQDN canonical host name to the list
      allIPs.add(StringUtil.normalize(fqdnID, StringUtil.UPPER));
    }

    return allIPs;
  }

  public static List<String> getAllIPsForLocalHost() throws Exception {
    List<String> allIPs = new ArrayList<String>();

    List<String> allNames = getAllNamesForLocalHost();
    for (String nodeName : allNames) {
      String addr = getIPFromHost(nodeName);
      if (!isIpAddress(addr)) {
        continue;
      }

      if (allIPs.contains(addr)) {
        continue;
      }

      allIPs.add(addr);
    }

    return allIPs;
  }

  public static String getFQHostName(String hostname) throws Exception {
    InetAddress addr = InetAddress.getByName(hostname);
    String hostAddr = StringUtil.normalize(addr.getCanonicalHostName(), StringUtil.UPPER);
    // If we got an IP from looking up the FQDN, try for hostname from Ip.
    if (isIpAddress(hostAddr)) {
      // If original call was based on IP then the hostname passed in is already an IP, so just
      // return it.
      if (isIpAddress(StringUtil.normalize(addr.getHostName(), StringUtil.UPPER))) {
        return hostAddr;
      }
      // Address that we looked up is now an IP, so get the host name from the IP.
      hostAddr = StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
    }
    return hostAddr;
  }

  /**
   * This method checks whether the <code>hostName</code> refers to the local machine or not. The
   * name is compared with <code>getLocalHost()</code> by name first and then by resolved IP
   * address.
   *
   * @param hostName Name of the host. The host name can either be a machine name or a IP address.
   * @return a true value when server name is the same as the local machine name, or a false value
   *     when they are different.
   */
  public static boolean isLocalHost(String hostName) throws Exception {
    return isHostIdentical(hostName, getLocalHost());
  }

  public static String getLocalIP() throws Exception {
    return InetAddress.getLocalHost().getHostAddress();
  }

  public static String getLocalIPV4() throws Exception {
    Inet4Address ipv4Addr = resolveInet4Address(getLocalHost());
    return ipv4Addr != null ? ipv4Addr.getHostAddress() : null;
  }

  public static String getLocalIPV6() throws Exception {
    Inet6Address ipv6Addr = resolveInet6Address(getLocalHost());
    return ipv6Addr != null ? ipv6Addr.getHostAddress() : null;
  }

  public static String getIPV4(String hostName) throws Exception {
    Inet4Address ipv4Addr = resolveInet4Address(hostName);
    return ipv4Addr != null ? ipv4Addr.getHostAddress() : null;
  }

  public static String getIPV6(String hostName) throws Exception {
    Inet6Address ipv6Addr = resolveInet6Address(hostName);
    return ipv6Addr != null ? ipv6Addr.getHostAddress() : null;
  }

  private static Inet6Address resolveInet6Address(String hostname) throws Exception {
    InetAddress[] addresses = InetAddress.getAllByName(hostname);
    for (InetAddress addr : addresses) {
      if (addr instanceof Inet6Address) {
        return (Inet6Address) addr;
      }
    }

    return null;
  }

  private static Inet4Address resolveInet4Address(String hostname) throws Exception {
    InetAddress[] addresses = InetAddress.getAllByName(hostname);
    for (InetAddress addr : addresses) {
      if (addr instanceof Inet4Address) {
        return (Inet4Address) addr;
      }
    }

    return null;
  }

  public static boolean isNodeAlive(String hostName, int portNum) {
    Socket socket = new Socket();
    try {
      socket.setReuseAddress(true);
      socket.connect(new InetSocketAddress(hostName, portNum), 5000);
      return socket.isConnected();
    } catch (Exception e) {
    } finally {
      try {
        socket.close();
      } catch (Exception e) {
      }
    }
    return false;
  }

  public static boolean isHostReachable(String hostname) throws Exception {
    InetAddress addr = InetAddress.getByName(hostname);
    return addr.isReachable(5000);
  }

  /** Convert host to IP address. */
  public static String getIPFromHost(String hostname) throws Exception {
    InetAddress address = null;
    try {
   address = InetAddress.getByName(hostname);
    } catch (UnknownHostException e) {
   throw new Exception(
       decodeString(27181, -6751) + hostname + decodeString(27183, 18147), e);
    }
   return address.getHostAddress();
  }

  /** Convert IP address to host. */
  public static String getHostFromIP(String ip) throws Exception {
    InetAddress address = null;
    try {
   address = InetAddress.getByName(ip);
    } catch (UnknownHostException e) {
   throw new Exception(decodeString(27185, 1493) + ip + decodeString(27192, -11116), e);
    }
   return StringUtil.normalize(address.getHostName(), StringUtil.UPPER);
  }

  public static boolean isHostIdentical(String hostName1, String hostName2) {
    // First do a plain string comparison.
    try {
      if (hostName1.equalsIgnoreCase(hostName2)) {
        return true;
      }

      // falling here means the host strings are not the same, but the IP address might be
      // same. Convert to IP addresses and compare
      String ip1 = getIPFromHost(hostName1);
      String ip2 = getIPFromHost(hostName2);
      return ip1.equalsIgnoreCase(ip2);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * This method sorts the list of IP addresses in place depending on whether list needs to be in
   * ascending or descending order. A simple BubbleSort routine is employed here.
   *
   * @param ipAddresses The list of IP addresses which needs to be sorted.
   * @param ascending A boolean value that determine ascending order or descending order. <code>
   *     True</code> for ASCENDING ORDER and <code>False</code> for DESCENDING order.
   */
  public static void sortIPAddresses(List<String> ipAddresses, boolean ascending) {
    String[] ips = new String[ipAddresses.size()];
    ips = ipAddresses.toArray(ips);

    // Begin sorting:
    for (int i = 0; i < ips.length; i++) {
      for (int j = 0; j < (ips.length - 1 - i); j++) {
        if (isIPGreaterThanEqualTo(ips[j], ips[j + 1])) {
          String tmp = ips[j];
          ips[j] = ips[j + 1];
          ips[j + 1] = tmp;
        }
      } // j
    } // i

    ipAddresses.clear();

    if (ascending) {
      for (int k = 0; k <= ips.length - 1; k++) {
        ipAddresses.add(ips[k]);
      }
    } else {
      for (int k = ips.length - 1; k >= 0; k--) {
        ipAddresses.add(ips[k]);
      }
    }
  }

  /**
   * This method sorts the list of Port Numbers in place depending on whether list needs to be in
   * ascending or descending order. A simple BubbleSort routine is employed here.
   *
   * @param portNums The list of Port Numbers which needs to be sorted.
   * @param ascending A boolean value that determines whether the list is sorted in ascending or
   *     descending order. <code>True</code> for ASCENDING ORDER and <code>False</code> for
   *     DESCENDING order.
   */
  public static void sortPortNums(List<Integer> portNums, boolean ascending) {
    Integer[] ports = new Integer[portNums.size()];
    ports = portNums.toArray(ports);

    // Start sorting the port numbers.
    for (int i = 0; i < ports.length; i++) {
      for (int j = 0; j < (ports.length - 1 - i); j++) {
        if (ports[j] > ports[j + 1]) {
          int tmp = ports[j];
          ports[j] = ports[j + 1];
          ports[j + 1] = tmp;
        }
      }
    }

    // Clearing the contents of the list.
    portNums.clear();

    // Returning the sorted nums as per the requirement.
    if (ascending) {
      for (int k = 0; k <= ports.length - 1; k++) {
        portNums.add(ports[k]);
      }
    } else {
      for (int k = ports.length - 1; k >= 0; k--) {
        portNums.add(ports[k]);
      }
    }
  }

  public static boolean isIPGreaterThanEqualTo(String ip1, String ip2) {
    String mainParts[] = ip1.split(decodeString(27189, -23814));
    String subParts[] = ip2.split(decodeString(27195, -10182));

    for (int i = 0; i < mainParts.length; i++) {
      if (Integer.parseInt(mainParts[i]) > Integer.parseInt(subParts[i])) {
        return true;
      } else if (Integer.parseInt(mainParts[i]) < Integer.parseInt(subParts[i])) {
        return false;
      }
    }

    return true;
  }

  public static String getNextIP(String currentIP, String stopIP) throws Exception {
    // "10.10.10.1"

    String[] nums = currentIP.split(decodeString(27195, -10182));
    if (4 != nums.length) {
      throw new Exception(decodeString(27197, -1257));
    }

    int num4 = Integer.parseInt(nums[3]);
    int num3 = Integer.parseInt(nums[2]);
    int num2 = Integer.parseInt(nums[1]);
    int num1 = Integer.parseInt(nums[0]);

    // n4 is 4th segment, min=0 and max=255
    num4++;
    if (num4 > 255) {
      num4 = 0;
      num3++;
      if (num3 > 255) {
        num3 = 0;
        num2++;
        if (num2 > 255) {
          num2 = 0;
          num1++;
        }
      }
    }

    String nextIP = num1 + "" + num2 + "" + num3 + "" + num4;
    if (stopIP != null && isIPGreaterThanEqualTo(nextIP, stopIP)) {
      throw new Exception(decodeString(27188, -23535));
    }

    return nextIP;
  }

  public static boolean isValidMcastAddress(String mcastAddress) throws Exception {
    String[] addrParts = mcastAddress.split(decodeString(27195, -10182));
    if (addrParts.length != 4) {
      throw new Exception(decodeString(27175, 29360));
    }
    // The valid multicast address is from 224.0.0.0 - 239.255.255.255
    // We set from 225.0.0.0 - 238.255.255.255
    boolean result = true;
    if (Integer.parseInt(addrParts[0]) < 225 || Integer.parseInt(addrParts[0]) > 238) {
      result = false;
    } else if (Integer.parseInt(addrParts[1]) < 0 || Integer.parseInt(addrParts[1]) > 255) {
      result = false;
    } else if (Integer.parseInt(addrParts[2]) < 0 || Integer.parseInt(addrParts[2]) > 255) {
      result = false;
    } else if (Integer.parseInt(addrParts[3]) < 0 || Integer.parseInt(addrParts[3]) > 255) {
      result = false;
    }
    return result;
  }

  public static boolean isPortAvailable(int portNum) {
    ServerSocket socket = null;
    try {
      try {
        socket = new ServerSocket(portNum, 0);
      } catch (IOException e) {
        return false;
      } finally {
        if (socket != null) {
          try {
            socket.close();
            socket = null;
          } catch (Exception e) {
          }
        }
      }
      // Also check that the port is available on every local interface address.
      for (Enumeration<?> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = (NetworkInterface) en.nextElement();
        for (Enumeration<?> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress addr = (InetAddress) enumIpAddr.nextElement();
          try {
            socket = new ServerSocket(portNum, 0, addr);
          } catch (IOException e) {
            return false;
          } finally {
            if (socket != null) {
              try {
                socket.close();
                socket = null;
              } catch (Exception e) {
              }
            }
          }
        }
      }
      return true;
    } catch (SocketException e) {
      return false;
    }
  }

  public static String getPlatformString() {
    String platformString = System.getProperty(decodeString(27172, 29227));
    platformString += "" + System.getProperty(decodeString(27194, 4755));
    platformString += "" + System.getProperty(decodeString(27184, 28523));

    return platformString;
  }

  public static boolean isMulticastIPInUse(String mcastAddr, int mcastPort) throws Exception {
    byte[] receiveData = new byte[50];
    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

    MulticastSocket mcastSocket = new MulticastSocket(mcastPort);
    try {
      mcastSocket.joinGroup(InetAddress.getByName(mcastAddr));
      mcastSocket.setSoTimeout(2000);
      mcastSocket.receive(receivePacket);
      mcastSocket.disconnect();
    } catch (SocketTimeoutException e) {
      return false;
    } finally {
      mcastSocket.close();
    }

    return true;
  }

  public static boolean isValidHost(String hostName) {
    try {
      InetAddress.getByName(hostName);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isIpAddress(String hostName) {
    if (isIpV4Address(hostName)) {
      return true;
    }
    return isIpV6Address(hostName);
  }

  public static boolean isIpV4Address(String hostName) {
    try {
      if (hostName == null || hostName.isEmpty()) {
        return false;
      }
      if (!IPV4_PATTERN.matcher(hostName).matches()) {
        return false;
      }

      InetAddress inetAddress = Inet4Address.getByName(hostName);
      if (!(inetAddress instanceof Inet4Address)) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isIpV6Address(String hostName) {
    try {
      if (hostName == null || hostName.isEmpty()) {
        return false;
      }
      hostName = hostName.split("")[0];
      if (!IPV6_PATTERN.matcher(hostName).matches()) {
        return false;
      }

      InetAddress inetAddress = Inet6Address.getByName(hostName);
      if (!(inetAddress instanceof Inet6Address)) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static List<NetworkInterface> getAllNetworkInterfaces() throws Exception {
    List<NetworkInterface> allIfs = new ArrayList<NetworkInterface>();
    addInterfaces(allIfs, Collections.list(NetworkInterface.getNetworkInterfaces()));
    Collections.sort(
        allIfs,
        new Comparator<NetworkInterface>() {
          @Override
          public int compare(NetworkInterface ni1, NetworkInterface ni2) {
            return Integer.compare(ni1.getIndex(), ni2.getIndex());
          }
        });
    return allIfs;
  }

  private static void addInterfaces(
      List<NetworkInterface> allIfs, List<NetworkInterface> localIfs) {
    if (localIfs.isEmpty()) {
      return;
    }
    allIfs.addAll(localIfs);
    for (NetworkInterface intf : localIfs) {
      List<NetworkInterface> subIfs = Collections.list(intf.getSubInterfaces());
      addInterfaces(allIfs, subIfs);
    }
  }

  public static InetAddress[] getSiteLocalAddresses() throws Exception {
    List<InetAddress> localAddrs = new ArrayList<InetAddress>();
    for (NetworkInterface netIf : getAllNetworkInterfaces()) {
      if (netIf.isUp()) {
        for (InetAddress inetAddr : Collections.list(netIf.getInetAddresses())) {
          if (inetAddr.isSiteLocalAddress()) {
            localAddrs.add(inetAddr);
          }
        }
      }
    }
    if (localAddrs.isEmpty()) {
      throw new Exception(decodeString(27193, -20719));
    }
    return localAddrs.toArray(new InetAddress[localAddrs.size()]);
  }

  private static final String STRING_C;

  private static final String STRING_E;

  private static final String STRING_D;

  private static final String[] encodedStrings;

  private static final String[] decodedStrings;

  private static final String STRING_H;

  private static final String STRING_G;

  private static final String STRING_F;

  /**
   * Splits a packed chunk into length-prefixed pieces, unmasks each piece with the seed and stores
   * them in the target array starting at the given count.
   */
  private static int unpackStrings(
      String[] target, int count, String packed, int firstLength, int seed) {
    int pieceLength = firstLength;
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = packed.substring(pos, pos + pieceLength).toCharArray();
      int k = 0;
      do {
        int mask;
        switch (k % 7) {
          case 0:
            mask = 22;
            break;
          case 1:
            mask = 23;
            break;
          case 2:
            mask = 30;
            break;
          case 3:
            mask = 40;
            break;
          case 4:
            mask = 99;
            break;
          case 5:
            mask = 89;
            break;
          default:
            mask = 15;
            break;
        }
        chars[k] = (char) (chars[k] ^ (seed ^ mask));
        k++;
      } while (k < chars.length);
      target[count++] = new String(chars).intern();
      pos += pieceLength;
      if (pos >= packed.length()) {
        return count;
      }
      pieceLength = packed.charAt(pos);
    }
  }

  private static String decodeString(int index, int decoder) {
    // Get the current position in the table and see if we've
    // already got the decoded string in our cache and if so, return it.
    int nCacheIdx = (index ^ 0x6a21) & 0xFFFF;
    if (decodedStrings[nCacheIdx] != null) return decodedStrings[nCacheIdx];

    // Pull out the input data as a character array.
    char[] input = encodedStrings[nCacheIdx].toCharArray();

    // Pick the base key from the first character.
    int xorKey;
    switch (input[0] & 0xff) {
      case 0: xorKey = 143; break;
      case 1: xorKey = 4; break;
      case 2: xorKey = 114; break;
      case 3: xorKey = 36; break;
      case 4: xorKey = 150; break;
      case 5: xorKey = 157; break;
      case 6: xorKey = 20; break;
      case 7: xorKey = 229; break;
      case 8: xorKey = 45; break;
      case 9: xorKey = 140; break;
      case 10: xorKey = 154; break;
      case 11: xorKey = 206; break;
      case 12: xorKey = 202; break;
      case 13: xorKey = 199; break;
      case 14: xorKey = 141; break;
      case 15: xorKey = 203; break;
      case 16: xorKey = 69; break;
      case 17: xorKey = 37; break;
      case 18: xorKey = 183; break;
      case 19: xorKey = 189; break;
      case 20: xorKey = 188; break;
      case 21: xorKey = 182; break;
      case 22: xorKey = 181; break;
      case 23: xorKey = 175; break;
      case 24: xorKey = 26; break;
      case 25: xorKey = 179; break;
      case 26: xorKey = 54; break;
      case 27: xorKey = 216; break;
      case 28: xorKey = 107; break;
      case 29: xorKey = 212; break;
      case 30: xorKey = 160; break;
      case 31: xorKey = 139; break;
      case 32: xorKey = 92; break;
      case 33: xorKey = 224; break;
      case 34: xorKey = 208; break;
      case 35: xorKey = 70; break;
      case 36: xorKey = 59; break;
      case 37: xorKey = 21; break;
      case 38: xorKey = 30; break;
      case 39: xorKey = 96; break;
      case 40: xorKey = 228; break;
      case 41: xorKey = 8; break;
      case 42: xorKey = 132; break;
      case 43: xorKey = 85; break;
      case 44: xorKey = 123; break;
      case 45: xorKey = 93; break;
      case 46: xorKey = 115; break;
      case 47: xorKey = 86; break;
      case 48: xorKey = 227; break;
      case 49: xorKey = 162; break;
      case 50: xorKey = 10; break;
      case 51: xorKey = 32; break;
      case 52: xorKey = 18; break;
      case 53: xorKey = 225; break;
      case 54: xorKey = 135; break;
      case 55: xorKey = 238; break;
      case 56: xorKey = 56; break;
      case 57: xorKey = 63; break;
      case 58: xorKey = 19; break;
      case 59: xorKey = 91; break;
      case 60: xorKey = 147; break;
      case 61: xorKey = 249; break;
      case 62: xorKey = 53; break;
      case 63: xorKey = 137; break;
      case 64: xorKey = 253; break;
      case 65: xorKey = 0; break;
      case 66: xorKey = 158; break;
      case 67: xorKey = 172; break;
      case 68: xorKey = 76; break;
      case 69: xorKey = 52; break;
      case 70: xorKey = 151; break;
      case 71: xorKey = 210; break;
      case 72: xorKey = 71; break;
      case 73: xorKey = 190; break;
      case 74: xorKey = 110; break;
      case 75: xorKey = 171; break;
      case 76: xorKey = 119; break;
      case 77: xorKey = 163; break;
      case 78: xorKey = 101; break;
      case 79: xorKey = 77; break;
      case 80: xorKey = 174; break;
      case 81: xorKey = 125; break;
      case 82: xorKey = 74; break;
      case 83: xorKey = 159; break;
      case 84: xorKey = 42; break;
      case 85: xorKey = 187; break;
      case 86: xorKey = 176; break;
      case 87: xorKey = 145; break;
      case 88: xorKey = 108; break;
      case 89: xorKey = 46; break;
      case 90: xorKey = 165; break;
      case 91: xorKey = 120; break;
      case 92: xorKey = 220; break;
      case 93: xorKey = 58; break;
      case 94: xorKey = 81; break;
      case 95: xorKey = 169; break;
      case 96: xorKey = 161; break;
      case 97: xorKey = 49; break;
      case 98: xorKey = 87; break;
      case 99: xorKey = 194; break;
      case 100: xorKey = 94; break;
      case 101: xorKey = 198; break;
      case 102: xorKey = 72; break;
      case 103: xorKey = 237; break;
      case 104: xorKey = 29; break;
      case 105: xorKey = 133; break;
      case 106: xorKey = 65; break;
      case 107: xorKey = 226; break;
      case 108: xorKey = 134; break;
      case 109: xorKey = 128; break;
      case 110: xorKey = 251; break;
      case 111: xorKey = 209; break;
      case 112: xorKey = 57; break;
      case 113: xorKey = 64; break;
      case 114: xorKey = 51; break;
      case 115: xorKey = 148; break;
      case 116: xorKey = 16; break;
      case 117: xorKey = 121; break;
      case 118: xorKey = 1; break;
      case 119: xorKey = 80; break;
      case 120: xorKey = 255; break;
      case 121: xorKey = 193; break;
      case 122: xorKey = 99; break;
      case 123: xorKey = 31; break;
      case 124: xorKey = 201; break;
      case 125: xorKey = 47; break;
      case 126: xorKey = 24; break;
      case 127: xorKey = 116; break;
      case 128: xorKey = 245; break;
      case 129: xorKey = 223; break;
      case 130: xorKey = 239; break;
      case 131: xorKey = 23; break;
      case 132: xorKey = 218; break;
      case 133: xorKey = 100; break;
      case 134: xorKey = 90; break;
      case 135: xorKey = 95; break;
      case 136: xorKey = 118; break;
      case 137: xorKey = 170; break;
      case 138: xorKey = 12; break;
      case 139: xorKey = 22; break;
      case 140: xorKey = 186; break;
      case 141: xorKey = 55; break;
      case 142: xorKey = 250; break;
      case 143: xorKey = 44; break;
      case 144: xorKey = 129; break;
      case 145: xorKey = 75; break;
      case 146: xorKey = 152; break;
      case 147: xorKey = 136; break;
      case 148: xorKey = 236; break;
      case 149: xorKey = 13; break;
      case 150: xorKey = 39; break;
      case 151: xorKey = 146; break;
      case 152: xorKey = 66; break;
      case 153: xorKey = 149; break;
      case 154: xorKey = 82; break;
      case 155: xorKey = 17; break;
      case 156: xorKey = 177; break;
      case 157: xorKey = 25; break;
      case 158: xorKey = 205; break;
      case 159: xorKey = 214; break;
      case 160: xorKey = 84; break;
      case 161: xorKey = 168; break;
      case 162: xorKey = 244; break;
      case 163: xorKey = 221; break;
      case 164: xorKey = 109; break;
      case 165: xorKey = 9; break;
      case 166: xorKey = 34; break;
      case 167: xorKey = 79; break;
      case 168: xorKey = 138; break;
      case 169: xorKey = 235; break;
      case 170: xorKey = 68; break;
      case 171: xorKey = 142; break;
      case 172: xorKey = 50; break;
      case 173: xorKey = 88; break;
      case 174: xorKey = 196; break;
      case 175: xorKey = 167; break;
      case 176: xorKey = 104; break;
      case 177: xorKey = 232; break;
      case 178: xorKey = 78; break;
      case 179: xorKey = 195; break;
      case 180: xorKey = 43; break;
      case 181: xorKey = 219; break;
      case 182: xorKey = 3; break;
      case 183: xorKey = 112; break;
      case 184: xorKey = 144; break;
      case 185: xorKey = 102; break;
      case 186: xorKey = 11; break;
      case 187: xorKey = 173; break;
      case 188: xorKey = 166; break;
      case 189: xorKey = 103; break;
      case 190: xorKey = 48; break;
      case 191: xorKey = 126; break;
      case 192: xorKey = 155; break;
      case 193: xorKey = 41; break;
      case 194: xorKey = 117; break;
      case 195: xorKey = 211; break;
      case 196: xorKey = 254; break;
      case 197: xorKey = 192; break;
      case 198: xorKey = 247; break;
      case 199: xorKey = 98; break;
      case 200: xorKey = 184; break;
      case 201: xorKey = 197; break;
      case 202: xorKey = 89; break;
      case 203: xorKey = 222; break;
      case 204: xorKey = 242; break;
      case 205: xorKey = 207; break;
      case 206: xorKey = 215; break;
      case 207: xorKey = 5; break;
      case 208: xorKey = 191; break;
      case 209: xorKey = 111; break;
      case 210: xorKey = 164; break;
      case 211: xorKey = 234; break;
      case 212: xorKey = 27; break;
      case 213: xorKey = 217; break;
      case 214: xorKey = 7; break;
      case 215: xorKey = 35; break;
      case 216: xorKey = 38; break;
      case 217: xorKey = 97; break;
      case 218: xorKey = 246; break;
      case 219: xorKey = 213; break;
      case 220: xorKey = 204; break;
      case 221: xorKey = 231; break;
      case 222: xorKey = 113; break;
      case 223: xorKey = 2; break;
      case 224: xorKey = 14; break;
      case 225: xorKey = 124; break;
      case 226: xorKey = 62; break;
      case 227: xorKey = 73; break;
      case 228: xorKey = 28; break;
      case 229: xorKey = 127; break;
      case 230: xorKey = 243; break;
      case 231: xorKey = 15; break;
      case 232: xorKey = 131; break;
      case 233: xorKey = 241; break;
      case 234: xorKey = 180; break;
      case 235: xorKey = 60; break;
      case 236: xorKey = 178; break;
      case 237: xorKey = 67; break;
      case 238: xorKey = 233; break;
      case 239: xorKey = 122; break;
      case 240: xorKey = 130; break;
      case 241: xorKey = 230; break;
      case 242: xorKey = 156; break;
      case 243: xorKey = 248; break;
      case 244: xorKey = 153; break;
      case 245: xorKey = 40; break;
      case 246: xorKey = 33; break;
      case 247: xorKey = 6; break;
      case 248: xorKey = 185; break;
      case 249: xorKey = 61; break;
      case 250: xorKey = 105; break;
      case 251: xorKey = 200; break;
      case 252: xorKey = 83; break;
      case 253: xorKey = 252; break;
      case 254: xorKey = 106; break;
      default: xorKey = 240; break;
    }

    // Create initial decoder values.
    int nDec = (decoder & 0xff) - xorKey;
    if (nDec < 0) nDec += 256;
    int nCrypt = ((decoder & 0xffff) >>> 8) - xorKey;
    if (nCrypt < 0) nCrypt += 256;

    // Decode the characters in place, alternating between the two decoder values.
    for (int chr = 0; chr < input.length; chr++) {
      int dchr = chr % 2;
      if (dchr == 0) {
        // The first character.
        input[chr] = (char) (input[chr] ^ nDec);
        nDec = ((nDec >>> 3) | (nDec << 5)) ^ (int) input[chr];
        nDec = nDec & 0xff;
      } else {
        // The second character.
        input[chr] = (char) (input[chr] ^ nCrypt);
        nCrypt = ((nCrypt >>> 3) | (nCrypt << 5)) ^ (int) input[chr];
        nCrypt = nCrypt & 0xff;
      }
    }

    // Return the new string.
    decodedStrings[nCacheIdx] = new String(input).intern();
    return decodedStrings[nCacheIdx];
  }
}
