/*
 * Holds the settings of one VPN profile as mutable fields and lets Android copy it between
 * components or processes as a Parcelable. A caller builds a profile with the public constructor,
 * which applies defaults and the name, then fills it through the setters, none of which validate
 * their argument. writeToParcel flattens every field into a Parcel in one fixed sequence. CREATOR
 * rebuilds a profile by handing the Parcel to the private constructor, which reads the fields back
 * in that same sequence. The int constants are the codes the int fields are meant to hold.
 */
package com.galmerio.mdm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Because it implements Parcelable, the class must keep writeToParcel, the Parcel constructor and
 * CREATOR in step; a field added to one and not the others shifts every later value on read.
 */
public class VpnProfile implements Parcelable {

  /**
   * Codes for setType, numbered 0 to 5; setType accepts any int, so a value outside this set is
   * stored and parceled unchanged.
   */
  public static final int TYPE_PPTP = 0;

  public static final int TYPE_L2TP_IPSEC_PSK = 1;

  public static final int TYPE_L2TP_IPSEC_RSA = 2;

  public static final int TYPE_IPSEC_XAUTH_PSK = 3;

  public static final int TYPE_IPSEC_XAUTH_RSA = 4;

  public static final int TYPE_IPSEC_HYBRID_RSA = 5;

  /**
   * Codes for setIkeKeyType, numbered 0 to 5, where 0 is the default both constructors assign.
   */
  public static final int IKE_KEY_TYPE_NONE = 0;

  public static final int IKE_KEY_TYPE_DIGITAL_CERTIFICATE = 1;

  public static final int IKE_KEY_TYPE_PRE_SHARED_KEY = 2;

  public static final int IKE_KEY_TYPE_HYBRID_RSA = 3;

  public static final int IKE_KEY_TYPE_EAP_MD5 = 4;

  public static final int IKE_KEY_TYPE_EAP_MSCHAPV2 = 5;

  /**
   * Codes for setIPsecIdentifierType; they are not contiguous, since 4 to 10 are unused and the
   * last code is 11, so code must compare against these exact values rather than a range.
   */
  public static final int IKE_IDENTITY_AUTOMATIC = 0;

  public static final int IKE_IDENTITY_IP_ADDRESS = 1;

  public static final int IKE_IDENTITY_DOMAIN_NAME = 2;

  public static final int IKE_IDENTITY_EMAIL_ADDRESS = 3;

  public static final int IKE_IDENTITY_IKE_KEY = 11;

  /**
   * Codes for setIkeVersion; both constructors default mIkeVersion to 1, which equals
   * IKE_VERSION_1.
   */
  public static final int IKE_VERSION_1 = 1;

  public static final int IKE_VERSION_2 = 2;

  /**
   * Codes for setSuiteBType, 0 to 4, with 0 as the constructor default.
   */
  public static final int SUITE_B_TYPE_DISABLED = 0;

  public static final int SUITE_B_TYPE_GCM_128 = 1;

  public static final int SUITE_B_TYPE_GCM_256 = 2;

  public static final int SUITE_B_TYPE_GMAC_128 = 3;

  public static final int SUITE_B_TYPE_GMAC_256 = 4;

  /**
   * Except for DH_GROUP_DEFAULT (0), each constant's value equals the number in its own name, so
   * the set has gaps, for example between 2 and 5 and between 18 and 24.
   */
  public static final int DH_GROUP_DEFAULT = 0;

  public static final int DH_GROUP_1 = 1;

  public static final int DH_GROUP_2 = 2;

  public static final int DH_GROUP_5 = 5;

  public static final int DH_GROUP_14 = 14;

  public static final int DH_GROUP_15 = 15;

  public static final int DH_GROUP_16 = 16;

  public static final int DH_GROUP_17 = 17;

  public static final int DH_GROUP_18 = 18;

  public static final int DH_GROUP_24 = 24;

  /**
   * Codes for setSplitTunnelType, 0 to 2, with 0 as the constructor default.
   */
  public static final int SPLIT_TUNNEL_TYPE_DISABLED = 0;

  public static final int SPLIT_TUNNEL_TYPE_MANUAL = 1;

  public static final int SPLIT_TUNNEL_TYPE_AUTOMATIC = 2;

  /**
   * The two phase-one mode codes are 2 and 4, not 0 and 1; both constructors default mP1mode to 4,
   * which equals P1_MODE_AGGRESSIVE.
   */
  public static final int P1_MODE_MAIN = 2;

  public static final int P1_MODE_AGGRESSIVE = 4;

  /**
   * Each field below is written by writeToParcel and read by the Parcel constructor; both
   * constructors first give the primitive fields defaults such as mMppe true and mProxyPort -1.
   */
  private int mType;
  private boolean mMppe;
  private int mProxyPort;
  private int mIkeKeyType;
  private int mIPsecIdentifierType;
  private int mIkeVersion;
  private int mSplitTunnelType;
  private boolean mDeadPeerDetection;
  private boolean mPfs;
  private int mSuiteBType;
  private int mP1mode;
  private int mDhGroup;
  /**
   * String fields start as null when built through the public constructor, except mVpnName;
   * Parcel.writeString and readString carry null through, so a null survives a round trip.
   */
  private String mVpnName;
  private String mVpnServer;
  private String mUserName;
  private String mPassword;
  private String mPreSharedKey;
  private String mDnsServers;
  private String mSearchDomains;
  private String mRoutes;
  private String mL2tpSecret;
  private String mIpsecIdentifier;
  private String mIpsecUserCert;
  private String mIpsecCaCert;
  private String mIpsecServerCert;
  private String mProxyHost;
  private String mBackupServer;
  /**
   * The two certificate arrays are kept by reference: the setters store the array passed in and
   * the getters return that same array, so a caller who changes it afterwards changes the profile
   * too.
   */
  private byte[] mUserCertificate;
  private String mUserCertificatePassword;
  private byte[] mCaCertificate;
  private String mCaCertificatePassword;
  public int getType()
  {
    return this.mType;
  }

  public void setType(int type)
  {
    this.mType = type;
  }

  public String getVpnName()
  {
    return this.mVpnName;
  }

  public void setVpnName(String vpnName) {
    this.mVpnName = vpnName;
  }

  public String getVpnServer()
  {
    return this.mVpnServer;
  }

  public void setVpnServer(String vpnServer) {
    this.mVpnServer = vpnServer;
  }

    public String getUserName() {
        return this.mUserName;
    }

    public void setUserName(String userName) {
    this.mUserName = userName;
  }

  /**
   * Reads mPassword; the accessor pair is named getUserPassword and setUserPassword while the
   * field is mPassword.
   */
  public String getUserPassword() {
    return this.mPassword;
  }

  public void setUserPassword(String password) {
    this.mPassword = password;
  }

  public String getPreSharedKey()
  {
    return this.mPreSharedKey;
  }

  public void setPreSharedKey(String preSharedKey) {
    this.mPreSharedKey = preSharedKey;
  }

  public String getDnsServers()
  {
    return this.mDnsServers;
  }

  public void setDnsServers(String dnsServers) {
    this.mDnsServers = dnsServers;
  }

  public String getSearchDomains()
  {
    return this.mSearchDomains;
  }

  public void setSearchDomains(String searchDomains) {
    this.mSearchDomains = searchDomains;
  }

  public String getRoutes()
  {
    return this.mRoutes;
  }

  public void setRoutes(String routes) {
    this.mRoutes = routes;
  }

  /**
   * mMppe starts as true in both constructors, so it stays on unless a caller passes false here.
   */
  public void setMppe(boolean mppe)
  {
    this.mMppe = mppe;
  }

  public boolean getMppe() {
    return this.mMppe;
  }

  public String getL2tpSecret()
  {
    return this.mL2tpSecret;
  }

  public void setL2tpSecret(String l2tpSecret) {
    this.mL2tpSecret = l2tpSecret;
  }

  public void setIpsecIdentifier(String ipsecIdentifier)
  {
    this.mIpsecIdentifier = ipsecIdentifier;
  }

  public String getIpsecIdentifier() {
    return this.mIpsecIdentifier;
  }

  public void setIpsecUserCert(String ipsecUserCert)
  {
    this.mIpsecUserCert = ipsecUserCert;
  }

  public String getIpsecUserCert() {
    return this.mIpsecUserCert;
  }

  public void setIpsecCaCert(String ipsecCaCert)
  {
    this.mIpsecCaCert = ipsecCaCert;
  }

  public String getIpsecCaCert() {
    return this.mIpsecCaCert;
  }

  public void setIpsecServerCert(String ipsecServerCert)
  {
    this.mIpsecServerCert = ipsecServerCert;
  }

  public String getIpsecServerCert() {
    return this.mIpsecServerCert;
  }

  public String getProxyHost()
  {
    return this.mProxyHost;
  }

  public void setProxyHost(String proxyHost) {
    this.mProxyHost = proxyHost;
  }

  /**
   * No range check is made; the constructors start the port at -1, and whatever int is set here is
   * written to the parcel as-is.
   */
  public void setProxyPort(int proxyPort)
  {
    this.mProxyPort = proxyPort;
  }

  public int getProxyPort() {
    return this.mProxyPort;
  }

  public void setBackupServer(String backupServer)
  {
    this.mBackupServer = backupServer;
  }

  public String getBackupServer() {
    return this.mBackupServer;
  }

  public void setIkeKeyType(int ikeKeyType)
  {
    this.mIkeKeyType = ikeKeyType;
  }

  public int getIkeKeyType() {
    return this.mIkeKeyType;
  }

  /**
   * Stores the reference, not a copy; passing null is allowed and is written as a null array by
   * writeByteArray.
   */
  public void setUserCertificate(byte[] userCertificate)
  {
    this.mUserCertificate = userCertificate;
  }

  public byte[] getUserCertificate() {
    return this.mUserCertificate;
  }

  public void setUserCertificatePassword(String userCertificatePassword)
  {
    this.mUserCertificatePassword = userCertificatePassword;
  }

  public String getUserCertificatePassword() {
    return this.mUserCertificatePassword;
  }

  public void setCaCertificate(byte[] caCertificate)
  {
    this.mCaCertificate = caCertificate;
  }

  public byte[] getCaCertificate() {
    return this.mCaCertificate;
  }

  public void setCaCertificatePassword(String caCertificatePassword)
  {
    this.mCaCertificatePassword = caCertificatePassword;
  }

  public String getCaCertificatePassword() {
    return this.mCaCertificatePassword;
  }

  public int getIPsecIdentifierType() {
    return this.mIPsecIdentifierType;
  }

  public void setIPsecIdentifierType(int ipsecIdentifierType) {
    this.mIPsecIdentifierType = ipsecIdentifierType;
  }

  public void setIkeVersion(int ikeVersion) {
    this.mIkeVersion = ikeVersion;
  }

  public int getIkeVersion() {
    return this.mIkeVersion;
  }

  public void setSplitTunnelType(int splitTunnelType) {
    this.mSplitTunnelType = splitTunnelType;
  }

  public int getSplitTunnelType() {
    return this.mSplitTunnelType;
  }

  public void setDeadPeerDetection(boolean deadPeerDetection) {
    this.mDeadPeerDetection = deadPeerDetection;
  }

  public boolean getDeadPeerDetection() {
    return this.mDeadPeerDetection;
  }

  public void setPfs(boolean pfs) {
    this.mPfs = pfs;
  }

  public boolean getPfs() {
    return this.mPfs;
  }

  public void setSuiteBType(int suiteBType) {
    this.mSuiteBType = suiteBType;
  }

  public int getSuiteBType() {
    return this.mSuiteBType;
  }

  public void setP1mode(int p1mode) {
    this.mP1mode = p1mode;
  }

  public int getP1mode() {
    return this.mP1mode;
  }

  public void setDhGroup(int dhGroup) {
    this.mDhGroup = dhGroup;
  }

  public int getDhGroup() {
    return this.mDhGroup;
  }

  /**
   * Returns 0 because the parcel holds only strings, ints, bytes and byte arrays, with no file
   * descriptors to flag.
   */
  public int describeContents() {
    return 0;
  }

  /**
   * Used only by CREATOR. The reads must follow the exact sequence and types of writeToParcel,
   * because a Parcel stores values without names and each read consumes the next value.
   */
  private VpnProfile(Parcel parcel) {
    this.mType = 0;

    this.mMppe = true;
    this.mProxyPort = -1;

    this.mIkeKeyType = 0;

    this.mIPsecIdentifierType = 0;
    this.mIkeVersion = 1;
    this.mSplitTunnelType = 0;
    this.mDeadPeerDetection = true;
    this.mPfs = false;
    this.mSuiteBType = 0;
    this.mP1mode = 4;
    this.mDhGroup = 0;

    this.mVpnName = parcel.readString();
    this.mVpnServer = parcel.readString();
    this.mUserName = parcel.readString();
    this.mPassword = parcel.readString();
    this.mPreSharedKey = parcel.readString();
    this.mType = parcel.readInt();
    this.mDnsServers = parcel.readString();
    this.mSearchDomains = parcel.readString();
    this.mRoutes = parcel.readString();
    // A boolean is carried as one byte; writeToParcel writes 1 for true and 0 for false, and here
    // only a byte equal to 1 becomes true.
    this.mMppe = (parcel.readByte() == 1);
    this.mL2tpSecret = parcel.readString();
    this.mIpsecIdentifier = parcel.readString();
    this.mIpsecUserCert = parcel.readString();
    this.mIpsecCaCert = parcel.readString();
    this.mIpsecServerCert = parcel.readString();
    this.mProxyHost = parcel.readString();
    this.mProxyPort = parcel.readInt();
    this.mBackupServer = parcel.readString();

    this.mIkeKeyType = parcel.readInt();
    // createByteArray yields null when writeByteArray was given null, so a profile without a user
    // certificate round-trips with a null array.
    this.mUserCertificate = parcel.createByteArray();
    this.mUserCertificatePassword = parcel.readString();
    this.mCaCertificate = parcel.createByteArray();
    this.mCaCertificatePassword = parcel.readString();
    this.mIPsecIdentifierType = parcel.readInt();
    this.mIkeVersion = parcel.readInt();
    this.mSplitTunnelType = parcel.readInt();
    // Two booleans in a row, each read from its own byte, in the same sequence writeToParcel uses:
    // dead peer detection first, then PFS.
    this.mDeadPeerDetection = (parcel.readByte() == 1);
    this.mPfs = (parcel.readByte() == 1);
    this.mSuiteBType = parcel.readInt();
    this.mP1mode = parcel.readInt();
    this.mDhGroup = parcel.readInt();
  }

  /**
   * Writes every field in a fixed sequence that the Parcel constructor mirrors; the flags argument
   * is not consulted.
   */
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.mVpnName);
    parcel.writeString(this.mVpnServer);
    parcel.writeString(this.mUserName);
    parcel.writeString(this.mPassword);
    parcel.writeString(this.mPreSharedKey);
    parcel.writeInt(this.mType);
    parcel.writeString(this.mDnsServers);
    parcel.writeString(this.mSearchDomains);
    parcel.writeString(this.mRoutes);
    // Booleans go out as a byte of 1 or 0, since the reader treats only 1 as true.
    parcel.writeByte((byte)(this.mMppe ? 1 : 0));
    parcel.writeString(this.mL2tpSecret);
    parcel.writeString(this.mIpsecIdentifier);
    parcel.writeString(this.mIpsecUserCert);
    parcel.writeString(this.mIpsecCaCert);
    parcel.writeString(this.mIpsecServerCert);
    parcel.writeString(this.mProxyHost);
    parcel.writeInt(this.mProxyPort);
    parcel.writeString(this.mBackupServer);

    // The IKE key type and the certificate fields follow the backup server, so inserting a write
    // anywhere before this point would shift all later reads.
    parcel.writeInt(this.mIkeKeyType);
    parcel.writeByteArray(this.mUserCertificate);
    parcel.writeString(this.mUserCertificatePassword);
    parcel.writeByteArray(this.mCaCertificate);
    parcel.writeString(this.mCaCertificatePassword);

    parcel.writeInt(this.mIPsecIdentifierType);
    parcel.writeInt(this.mIkeVersion);
    parcel.writeInt(this.mSplitTunnelType);
    parcel.writeByte((byte)(this.mDeadPeerDetection ? 1 : 0));
    parcel.writeByte((byte)(this.mPfs ? 1 : 0));
    parcel.writeInt(this.mSuiteBType);
    parcel.writeInt(this.mP1mode);
    parcel.writeInt(this.mDhGroup);
  }

  /**
   * For example, new VpnProfile("office") gives type 0, mMppe true, proxy port -1, IKE version 1,
   * dead peer detection true, PFS false and phase-one mode 4, with every String except the name
   * and both byte arrays left null.
   */
  public VpnProfile(String vpnName)
  {
    this.mType = 0;

    this.mMppe = true;
    this.mProxyPort = -1;

    this.mIkeKeyType = 0;

    this.mIPsecIdentifierType = 0;
    this.mIkeVersion = 1;
    this.mSplitTunnelType = 0;
    this.mDeadPeerDetection = true;
    this.mPfs = false;
    this.mSuiteBType = 0;
    this.mP1mode = 4;
    this.mDhGroup = 0;

    // Only the name comes from the argument; a null name is stored and parceled like any other
    // null String.
    this.mVpnName = vpnName;
  }

    /**
     * Android finds this static field by name to unparcel the class; createFromParcel passes the
     * Parcel to the private constructor, and newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<VpnProfile> CREATOR =
         new Parcelable.Creator<VpnProfile>() {
             public VpnProfile createFromParcel(Parcel vpnProfile) {
                 return new VpnProfile(vpnProfile);
             }

             public VpnProfile[] newArray(int size) {
                 return new VpnProfile[size];
             }
         };

}
