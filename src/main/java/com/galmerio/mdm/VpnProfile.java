/*
 * Holds one VPN connection's settings as plain fields with getters and setters, and moves them
 * between processes as a Parcelable. writeToParcel emits every field in a fixed sequence, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same sequence. The
 * two lists must change together, because a field added, dropped or moved on only one side shifts
 * every later read. The int constants list the values the int fields are meant to hold, but no
 * setter checks them.
 */
package com.galmerio.mdm;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnProfile implements Parcelable
{
	/* Protocol */
	public static final int TYPE_PPTP               =0;
	public static final int TYPE_L2TP_IPSEC_PSK     =1;
	public static final int TYPE_L2TP_IPSEC_RSA     =2;
	public static final int TYPE_IPSEC_XAUTH_PSK    =3;
	public static final int TYPE_IPSEC_XAUTH_RSA    =4;
	public static final int TYPE_IPSEC_HYBRID_RSA   =5;

	/* Key/Certificate type of IKE Authentication */
	public static final int IKE_KEY_TYPE_NONE 					=0;	
	public static final int IKE_KEY_TYPE_DIGITAL_CERTIFICATE 	=1;
	public static final int IKE_KEY_TYPE_PRE_SHARED_KEY 		=2;
	public static final int IKE_KEY_TYPE_HYBRID_RSA		 		=3;
	public static final int IKE_KEY_TYPE_EAP_MD5				=4;
	public static final int IKE_KEY_TYPE_EAP_MSCHAPV2			=5;

	/* IKE Identity Type */
	public static final int IKE_IDENTITY_AUTOMATIC 		=0;
	public static final int IKE_IDENTITY_IP_ADDRESS 	=1;
	public static final int IKE_IDENTITY_DOMAIN_NAME 	=2;
	public static final int IKE_IDENTITY_EMAIL_ADDRESS 	=3;
	/**
	 * The identity values jump from 3 to 11, and setIPsecIdentifierType stores whatever int it is
	 * given, so callers must pass these constants themselves.
	 */
	public static final int IKE_IDENTITY_IKE_KEY 		=11;

	/* IKE Version */
	public static final int IKE_VERSION_1 		=1;
	public static final int IKE_VERSION_2 		=2;

	/* Split Tunnel Type */
	public static final int SPLIT_TUNNEL_TYPE_DISABLED	=0;
	public static final int SPLIT_TUNNEL_TYPE_MANUAL	=1;
	public static final int SPLIT_TUNNEL_TYPE_AUTOMATIC	=2;

	/* Suite B Type */
	public static final int SUITE_B_TYPE_DISABLED  =0;
	public static final int SUITE_B_TYPE_GCM_128   =1;
	public static final int SUITE_B_TYPE_GCM_256   =2;
	public static final int SUITE_B_TYPE_GMAC_128  =3;
	public static final int SUITE_B_TYPE_GMAC_256  =4;

	// DH Group
	public static final int DH_GROUP_DEFAULT    =0;
	public static final int DH_GROUP_1          =1;
	public static final int DH_GROUP_2          =2;
	/**
	 * The group constants are not contiguous; each one's value equals the number in its name, and
	 * DH_GROUP_DEFAULT is 0.
	 */
	public static final int DH_GROUP_5	        =5;
	public static final int DH_GROUP_14	        =14;
	public static final int DH_GROUP_15	        =15;
	public static final int DH_GROUP_16	        =16;
	public static final int DH_GROUP_17	        =17;
	public static final int DH_GROUP_18	        =18;
	public static final int DH_GROUP_24	        =24;

	// P1 Mode
	public static final int P1_MODE_MAIN	    =2;
	public static final int P1_MODE_AGGRESSIVE	=4;

	/**
	 * Text settings start null until set; writeString and readString carry null through a parcel
	 * as null, so an unset field is still unset on the receiving side.
	 */
	private String	mVpnName;
	private String	mVpnServer;
	private String	mUserName;
	private String	mPassword;
	private String	mPreSharedKey;
	private int		mType=TYPE_PPTP;
	private String	mDnsServers;
	private String	mSearchDomains;
	private String	mRoutes;
	/**
	 * mMppe and mDeadPeerDetection default to true and mPfs to false; each of the three travels as
	 * a single byte.
	 */
	private boolean	mMppe=true;
	private String	mL2tpSecret;
	private String	mIpsecIdentifier;
	private String	mIpsecUserCert;
	private String	mIpsecCaCert;
	private String	mIpsecServerCert;
	private String  mBackupServer;
	private int		mIkeKeyType=IKE_KEY_TYPE_NONE;
	/**
	 * Certificate blobs are held by reference: the setter stores the caller's array and the getter
	 * returns that same array, so a change made through either reference shows in the profile.
	 */
	private byte[]  mUserCertificate;
	private String	mUserCertificatePassword;
	private byte[]  mCaCertificate;
	private String	mCaCertificatePassword;
	private int		mIPsecIdentifierType=IKE_IDENTITY_AUTOMATIC;
	private int		mIkeVersion=IKE_VERSION_1;
	private int		mSplitTunnelType=SPLIT_TUNNEL_TYPE_DISABLED;
	private boolean	mDeadPeerDetection=true;
	private boolean	mPfs=false;
	private int		mSuiteBType=SUITE_B_TYPE_DISABLED;
	private int		mDhGroup=DH_GROUP_DEFAULT;
	private int		mP1mode=P1_MODE_AGGRESSIVE;

	/**
	 * Only the name is set; every other field keeps its declared default or null, e.g. type PPTP,
	 * IKE version 1 and aggressive phase-one mode.
	 */
	public VpnProfile(String name){
		mVpnName=name;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reading one out of place would
	 * misassign it and every value after it, for example a readInt where a string was written.
	 */
	private VpnProfile(Parcel in) 
	{
		mVpnName  	  	  	  = in.readString();
		mVpnServer  	  	  = in.readString();
		mUserName   	  	  = in.readString();
		mPassword    	  	  = in.readString();
		mPreSharedKey 	  	  = in.readString();
		mType		  	  	  = in.readInt();
		mDnsServers   	  	  = in.readString();
		mSearchDomains		  = in.readString();
		mRoutes   	  	  	  = in.readString();
		// The value comes back true only for byte 1; writeToParcel writes only 1 or 0, so 0 reads
		// as false.
		mMppe   	  	  	  = (in.readByte()==(byte)1);
		mL2tpSecret   	  	  = in.readString();
		mIpsecIdentifier	  = in.readString();
		mIpsecUserCert	  	  = in.readString();
		mIpsecCaCert		  = in.readString();
		mIpsecServerCert	  = in.readString();
		mBackupServer		  = in.readString();
		mIkeKeyType			  = in.readInt();
		// createByteArray returns null when a null array was written, so an absent certificate
		// stays null after the round trip.
		mUserCertificate	  = in.createByteArray();
		mUserCertificatePassword = in.readString();
		mCaCertificate		  = in.createByteArray();
		mCaCertificatePassword	 = in.readString();

		// From here on the order follows the second block in writeToParcel, with phase-one mode
		// read before the DH group.
		mIPsecIdentifierType	 	= in.readInt();
		mIkeVersion					= in.readInt();
		mSplitTunnelType	  		= in.readInt();
		mDeadPeerDetection  		= (in.readByte()==(byte)1);
		mPfs  			  			= (in.readByte()==(byte)1);
		mSuiteBType  				= in.readInt();
		mP1mode  	  	  			= in.readInt();
		mDhGroup  			   	 	= in.readInt();
	}

	/**
	 * Android unparcels through this static field, so it must stay public, static, final and named
	 * CREATOR.
	 */
	public static final Parcelable.Creator<VpnProfile> CREATOR = new Parcelable.Creator<VpnProfile>() 
	{
		public VpnProfile createFromParcel(Parcel in) 
		{
			return new VpnProfile(in);
		}

		// Returns an array of nulls of the requested length, used when a whole array of profiles
		// is unparcelled.
		public VpnProfile[] newArray(int size) 
		{
			return new VpnProfile[size];
		}
	};

	/**
	 * 0 because the parcel holds no file descriptors, only strings, ints, bytes and byte arrays.
	 */
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * flags is not read; the output is the same whatever flags the caller passes.
	 */
	public void writeToParcel(Parcel parcel, int flags) 
	{
		parcel.writeString(mVpnName);
		parcel.writeString(mVpnServer);
		parcel.writeString(mUserName);
		parcel.writeString(mPassword);
		parcel.writeString(mPreSharedKey);
		parcel.writeInt(mType); 
		parcel.writeString(mDnsServers);
		parcel.writeString(mSearchDomains);
		parcel.writeString(mRoutes);
		// Booleans are written as one byte, 1 for true and 0 for false, matching the ==(byte)1
		// test on read.
		parcel.writeByte((byte)(mMppe?1:0));
		parcel.writeString(mL2tpSecret);
		parcel.writeString(mIpsecIdentifier);
		parcel.writeString(mIpsecUserCert);
		parcel.writeString(mIpsecCaCert);
		parcel.writeString(mIpsecServerCert);
		parcel.writeString(mBackupServer);
		parcel.writeInt(mIkeKeyType);
		parcel.writeByteArray(mUserCertificate);
		parcel.writeString(mUserCertificatePassword);
		parcel.writeByteArray(mCaCertificate);
		parcel.writeString(mCaCertificatePassword);

		parcel.writeInt(mIPsecIdentifierType);
		parcel.writeInt(mIkeVersion);
		parcel.writeInt(mSplitTunnelType);
		parcel.writeByte((byte)(mDeadPeerDetection?1:0));
		parcel.writeByte((byte)(mPfs?1:0));
		parcel.writeInt(mSuiteBType);
		// mP1mode comes before mDhGroup here, the reverse of their field declarations; the
		// constructor reads them in this same order.
		parcel.writeInt(mP1mode);
		parcel.writeInt(mDhGroup);
	}
	
	public String getVpnName()         {return this.mVpnName;}
	public String getVpnServer()       {return this.mVpnServer;}
	public String getUserName()        {return this.mUserName;}
	public String getUserPassword()    {return this.mPassword;}
	public String getPreSharedKey()    {return this.mPreSharedKey;}
	public int    getType()            {return this.mType;}
	public String getDnsServers()      {return this.mDnsServers;}
	public String getSearchDomains()   {return this.mSearchDomains;}
	public String getRoutes()          {return this.mRoutes;}
	public boolean getMppe()           {return this.mMppe;}
	public String getL2tpSecret()      {return this.mL2tpSecret;}
	public String getIpsecIdentifier() {return this.mIpsecIdentifier;}
	public String getIpsecUserCert()   {return this.mIpsecUserCert;}
	public String getIpsecCaCert()     {return this.mIpsecCaCert;}
	public String getIpsecServerCert() {return this.mIpsecServerCert;}
	public String getBackupServer()	   {return this.mBackupServer;}
	public int    getIkeKeyType()      {return this.mIkeKeyType;}
	public byte[] getUserCertificate() 			  {return this.mUserCertificate;}
	public String getUserCertificatePassword()  {return this.mUserCertificatePassword;}
	public byte[] getCaCertificate()	  		  {return this.mCaCertificate;}
	public String getCaCertificatePassword()   {return this.mCaCertificatePassword;}

	public int getIPsecIdentifierType() {return this.mIPsecIdentifierType;}
	public int getIkeVersion()          {return this.mIkeVersion;}
	public int getSplitTunnelType()     {return this.mSplitTunnelType;}
	public boolean getDeadPeerDetection()     {return this.mDeadPeerDetection;}
	public boolean getPfs() {return this.mPfs;}
	public int getSuiteBType()   {return this.mSuiteBType;}
	public int getP1mode() {return this.mP1mode;}
	public int getDhGroup() {return this.mDhGroup;}
	
	/**
	 * Setters store values as given, with no range check, so an int outside the constants above is
	 * kept and parcelled unchanged.
	 */
	public void setVpnName(String val)               {mVpnName = val;}
	public void setVpnServer(String val)             {mVpnServer = val;}
	public void setUserName(String val)              {mUserName = val;}
	public void setUserPassword(String val)          {mPassword = val;}
	public void setPreSharedKey(String val)          {mPreSharedKey = val;}
	public void setType(int val)                     {mType = val;}
	public void setDnsServers(String val)            {mDnsServers=val;}
	public void setSearchDomains(String val)         {mSearchDomains=val;}
	public void setRoutes(String val)                {mRoutes=val;}
	public void setMppe(boolean val)                 {mMppe=val;}
	public void setL2tpSecret(String val)            {mL2tpSecret=val;}
	public void setIpsecIdentifier(String val)       {mIpsecIdentifier=val;}
	public void setIpsecUserCert(String val)         {mIpsecUserCert=val;}
	public void setIpsecCaCert(String val)           {mIpsecCaCert=val;}
	public void setIpsecServerCert(String val)       {mIpsecServerCert=val;}
	public void setBackupServer(String val)			 {mBackupServer=val;}
	public void setIkeKeyType(int val)      		 {mIkeKeyType=val;}
	public void setUserCertificate(byte[] val)	  			{mUserCertificate=val;}
	public void setUserCertificatePassword(String val)	{mUserCertificatePassword=val;}
	public void setCaCertificate(byte[] val)	  			{mCaCertificate=val;}
	public void setCaCertificatePassword(String val)	{mCaCertificatePassword=val;}

	public void setIPsecIdentifierType(int val)    {mIPsecIdentifierType = val;}
	public void setIkeVersion(int val)            {mIkeVersion = val;}
	public void setSplitTunnelType(int val)           {mSplitTunnelType = val;}
	public void setDeadPeerDetection(boolean val)    {mDeadPeerDetection = val;}
	public void setPfs(boolean val)             {mPfs = val;}
	public void setSuiteBType(int val)           {mSuiteBType = val;}
	public void setP1mode(int val)           {mP1mode = val;}
	public void setDhGroup(int val)           {mDhGroup = val;}
}
