/*
 * Turns app actions into NET request documents and turns server replies back into model objects.
 * Each static get...Str method fills one fixed template with escaped attribute values. An instance
 * is built from a reply string, parsed once in the constructor, and then read through getters.
 * Parsing walks the DOM tree from the root and fills fields by element name, so one object may
 * hold a user, devices, friends, shares, alarm records and a result at the same time. The model
 * objects are filled only through their setters.
 */
package com.tellazo.util;

import com.tellazo.AlarmInfo;
import com.tellazo.Config;
import com.tellazo.DEVICE;
import com.tellazo.User;
import com.tellazo.friends.FRIENDS;
import com.tellazo.friends.SHARE;
import com.tellazo.friends.SHAREDFRIEND;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlData {
	private static final String TAG = "XmlData";
	public static String testXml00 = "<NET>" + "\n"
			+ "<USERLOGIN ID=\"0\" NAME=\"Jerry\""
			+ " IP=\"192.168.1.101\" PORT=\"8888\" FPORT=\"4345\"/></NET>" ;

	public static String testXml02 = "<NET>"
			+ "<GETUSERINFOREQ ID=\"0\" NAME=\"Jerry\""
			+ " IP=\"192.168.1.101\" PORT=\"8888\" FPORT=\"4345\"/></NET>" ;

	public static String testXml01 = "<NET>" + "\n"
			+ "<LOGINSUCCESS ID=\"10001\" NAME=\"Jerry\" IP=\"192.168.1.101\" PORT=\"8888\" FPORT=\"4345\">" + "\n"
			+ "<USERS>"
			+ "<USER ID=\"10001\" NAME=\"Jerry\" IP=\"192.168.1.101\" PORT=\"8888\" FPORT=\"4345\"/>"
			+ "<USER ID=\"10002\" NAME=\"Kitty\" IP=\"192.168.1.102\" PORT=\"8888\" FPORT=\"4345\"/>"
			+ "<USER ID=\"10003\" NAME=\"\u0177\ufffd\ufffd\ufffd\ufffd\" IP=\"192.168.1.103\" PORT=\"8888\" FPORT=\"4345\"/>"
			+ "</USERS></LOGINSUCCESS></NET>" ;

	/**
	 * Escapes the five XML special characters so a value cannot close the quoted attribute or open
	 * a tag. For example, a"b becomes a&quot;b. String.valueOf turns null into the text "null".
	 */
	private static String escapeAttr(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Apostrophes are escaped too, even though every template quotes with double quotes,
			// so the helper stays correct for either quote style.
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String getLoginStr(User user){
		// For NAME ab and PASSWD x the result is the declaration, then <NET>, <LOGIN TYPE="pc"
		// NAME="ab" PASSWD="x"/> and </NET>, each followed by \r\n. Only this request sends TYPE
		// pc; all the others send android.
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<LOGIN" ;
		str += " TYPE=\"pc\" NAME=\"%s\" PASSWD=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		// Values are passed as format arguments, not spliced into the template, so a '%' in a name
		// or password is copied as is. Only the template itself would need '%%'.
		return String.format(str, escapeAttr(user.getNAME()), escapeAttr(user.getPASSWD()));
	}

	/**
	 * The five placeholders are filled in the order name, password, mail, phone, check.
	 */
	public static String getAddUserStr(User user,String mail,String phone,String check){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<USERADD" ;
		str += " TYPE=\"android\" NAME=\"%s\" PASSWD=\"%s\"" ;
		str += " MAIL=\"%s\" PHONE=\"%s\" CHECK=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(user.getNAME()), escapeAttr(user.getPASSWD()),
				escapeAttr(mail),escapeAttr(phone),escapeAttr(check));
	}

	/**
	 * Identifies the owner by user ID, whereas rename and delete send the account name and
	 * password with the device ID.
	 */
	public static String getAddDeviceStr(User user,String id, String name, String passwd){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<IPCADD" ;
		str += " TYPE=\"android\" USERID=\"%s\" IPCID=\"%s\"" ;
		str += " IPCNAME=\"%s\" IPCPASSWD=\"%s\" />\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(user.getID()), escapeAttr(id),escapeAttr(name),escapeAttr(passwd));
	}

	public static String getRenameDeviceStr(User user,DEVICE device, String newName){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		// Authenticates with the account name and password inside the request itself, and takes
		// the device from DEVICE.getID().
		str += "<ALTERIPCNAME" ;
		str += " TYPE=\"android\" NAME=\"%s\" PASSWD=\"%s\" IPCID=\"%s\" IPCNEWNAME=\"%s\" />\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(user.getNAME()), escapeAttr(user.getPASSWD()),
				escapeAttr(device.getID()),escapeAttr(newName));
	}

	public static String getDeleteDeviceStr(User user,DEVICE device){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<IPCDELETE" ;
		str += " TYPE=\"android\" NAME=\"%s\" PASSWD=\"%s\" IPCID=\"%s\" />\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(user.getNAME()), escapeAttr(user.getPASSWD()),
				escapeAttr(device.getID()));
	
	}

	/**
	 * Asks for the device list. parse reads the GETIPCSTATUSRES reply into user and deviceList.
	 */
	public static String getIPCListStr(User user){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;

		str += "<GETIPCSTATUS" ;
		str += " TYPE=\"android\" NAME=\"%s\" PASSWD=\"%s\" />\r\n" ;
		
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(user.getNAME()), escapeAttr(user.getPASSWD()));
	}

	/**
	 * Friend requests name the other party by account name and the sender by user ID. The matching
	 * ...RES replies carry no fields of their own, so parse reads only a RESULT found inside them.
	 */
	public static String getAddFriendsStr(String userID, String strFriendsName){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<FRIENDADD" ;
		str += " TYPE=\"android\" USERID=\"%s\" FRIENDNAME=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(strFriendsName));
	}
	
	/**
	 * msg is sent unchanged as the CONFIRM attribute.
	 */
	public static String getFriendsFirmStr(String userID, String strFriendsName,String msg){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<FRIENDCONFIRM" ;
		str += " TYPE=\"android\" USERID=\"%s\" FRIENDNAME=\"%s\" CONFIRM=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(strFriendsName),escapeAttr(msg));
	}
	
	/**
	 * remark is sent as NICKNAME.
	 */
	public static String getFriendsRemarkStr(String userID, String strFriendsName,String remark){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<FRIENDNICKNAME" ;
		str += " TYPE=\"android\" USERID=\"%s\" FRIENDNAME=\"%s\" NICKNAME=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(strFriendsName),escapeAttr(remark));
	}
	
	public static String getFriendsDeleteStr(String userID, String strFriendsName){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<FRIENDDEL" ;
		str += " TYPE=\"android\" USERID=\"%s\" FRIENDNAME=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(strFriendsName));
	}
	
	/**
	 * Shares one device, by ID, with the named friend.
	 */
	public static String getShareStr(String userID, String strFriendsName,String ipcID){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<FRIENDSHARE" ;
		str += " TYPE=\"android\" USERID=\"%s\" FRIENDNAME=\"%s\" IPCID=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(strFriendsName),escapeAttr(ipcID));
	}
	
	/**
	 * Its GETUSERINFORES reply is read by fillJianhuInfo into the slash-joined jianhuInfo string.
	 */
	public static String getGetUserInfoStr(String userID){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<GETUSERINFO" ;
		str += " TYPE=\"android\" USERID=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID));
	}
	
	/**
	 * The fourth argument fills CHILDNAME and the fifth fills CHILDPHONE, the same order in which
	 * fillJianhuInfo reads them back.
	 */
	public static String getSetUserInfoStr(String userID,String address,String telephone,String child,String childname){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<SETUSERINFO" ;
		str += " TYPE=\"android\" USERID=\"%s\" ADDRESS=\"%s\" TEL=\"%s\" CHILDNAME=\"%s\" CHILDPHONE=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(address),escapeAttr(telephone),
				escapeAttr(child), escapeAttr(childname));
	}
	
	public static String getRequestShareStr(String userID,String ipcID){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<SHAREIPC" ;
		str += " TYPE=\"android\" USERID=\"%s\" IPCID=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(ipcID));
	}
	
	/**
	 * name goes into FRIENDNAME and result into CONFIRM, both unchanged.
	 */
	public static String getProcessShareStr(String userID,String name,String ipcID,String result){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<SHAREIPCCONF" ;
		str += " TYPE=\"android\" USERID=\"%s\" FRIENDNAME=\"%s\" IPCID=\"%s\" CONFIRM=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(name),escapeAttr(ipcID),escapeAttr(result));
	}
	
	/**
	 * The tag is spelled CANCLEFRIENDSHARE and parse matches the reply as CANCLEFRIENDSHARERES, so
	 * both spellings must stay exactly as they are.
	 */
	public static String getCancelShareStr(String userID,String friendName,String ipcID){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<CANCLEFRIENDSHARE" ;
		str += " TYPE=\"android\" USERID=\"%s\" FRIENDNAME=\"%s\" IPCID=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(friendName),escapeAttr(ipcID));
	}
	
	/**
	 * Any USER element in the reply becomes a SHAREDFRIEND in sharedFriendList.
	 */
	public static String getSharedUserListStr(String userID,String ipcID){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<SHAREDIPCTO" ;
		str += " TYPE=\"android\" USERID=\"%s\" IPCID=\"%s\"/>\r\n" ;
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(ipcID));
	}
	
	/**
	 * In the GETDOWNTOKENRES reply, a CLOUDINFO element inside fills alarmInfo.
	 */
	public static String getRealMsgStr(String userID){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<GETDOWNTOKEN " ;
		str += " TYPE=\"android\" USERID=\"%s\"/>\r\n" ;
		
		str += "</NET>\r\n" ;
		
		
		return String.format(str, escapeAttr(userID));
	}

	/**
	 * time is sent unformatted in TIME. HISTORY elements in the GETDOWNHISTORYTOKENRES reply are
	 * collected into alarmInfoList.
	 */
	public static String getHisMsgStr(String userID,String ipcID,String time){
		String str = "<?xml version=\"1.0\"?>\r\n<NET>\r\n" ;
		str += "<GETDOWNHISTORYTOKEN" ;
		str += " TYPE=\"android\" USERID=\"%s\" IPCID=\"%s\" TIME=\"%s\"/>\r\n" ;
		
		str += "</NET>\r\n" ;

		return String.format(str, escapeAttr(userID),escapeAttr(ipcID),escapeAttr(time));
		
	}

	/**
	 * Every failure, including a null xml, malformed XML or an exception thrown by a fill helper,
	 * is printed and swallowed, so the object is always built. Fields filled before the failure
	 * keep their values and the rest stay at their defaults.
	 */
	public XmlData(String xml) {
		// 获得DocumentBuilderFactory对象
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE和外部实体
		try {
			// Rejects any DOCTYPE, so the input cannot declare entities. If the parser does not
			// know this feature, parsing goes on with only entity expansion turned off.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
			// 解析器不支持该特性时继续解析
		}
		// Only declared entities are affected. The predefined ones such as &amp; that escapeAttr
		// produces are still turned back into characters.
		factory.setExpandEntityReferences(false);
		InputStream is;
		try {
			is = new ByteArrayInputStream(xml.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = builder.parse(is);
			Element rootElement = xmlDoc.getDocumentElement();
			// The root element, normally NET, is not matched itself; only its descendants are
			// dispatched. A reply whose root is LOGINRES would therefore fill nothing.
			parse(rootElement);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The getters return the internal lists themselves, so changes made by callers are seen by
	 * this object.
	 */
	public ArrayList<SHAREDFRIEND> getSharedFriendList() {
		return sharedFriendList;
	}	
	
	public AlarmInfo getAlarmInfo() {
		return alarmInfo;
	}

	/**
	 * HISTORY records in document order, or null when there were none.
	 */
	public ArrayList<AlarmInfo> getAlarmInfoList() {
		return alarmInfoList;
	}
	
	/**
	 * One SHARE per device ID listed in the FRIEND attribute, or null when no friend had any.
	 */
	public ArrayList<SHARE> getShareList() {
		return shareList;
	}
	
	public String  getJianhuInfo() {
		return jianhuInfo;
	}
	
	public ArrayList<FRIENDS> getFriends() {
		return friendsList;
	}

	/**
	 * Raw text of the last RESULT element, untrimmed, or null if there was none.
	 */
	public String getResult() {
		return result;
	}

	/**
	 * The user from the last LOGINRES, GETIPCSTATUSRES or USERADDRES element in the reply.
	 */
	public User getUser() {
		return user;
	}
	
	/**
	 * Every IPC element anywhere in the reply, in document order.
	 */
	public ArrayList<DEVICE> getDeviceList() {
		return deviceList;
	}

	/**
	 * These stay null until a matching element is parsed. deviceList alone starts out empty rather
	 * than null.
	 */
	private ArrayList<SHAREDFRIEND> sharedFriendList = null;	
	private AlarmInfo alarmInfo = null;
	private ArrayList<AlarmInfo> alarmInfoList = null;
	private ArrayList<SHARE> shareList = null;
	private String jianhuInfo = null;
	private ArrayList<FRIENDS> friendsList = null;
	/**
	 * Raw FRIEND attribute from the last fillUser call. It serves only as working state while
	 * splitting and has no getter.
	 */
	private String friendsInfo = null;
	
	private String result = null;
	private User user = null;
	private ArrayList<DEVICE> deviceList = new ArrayList<DEVICE>();

	
	/**
	 * Returns "" for a missing attribute, never null, so callers can chain string calls on the
	 * result.
	 */
	private String getVal(NamedNodeMap attr, String szKey) {
		  String szVal = "";
		  // Attribute names are matched exactly, case included, unlike element names in parse,
		  // which ignore case.
		  Node node = attr.getNamedItem(szKey);
		  if (node != null)
		   szVal = node.getNodeValue();
		  
		  return szVal ;
		}


	//填充共享用户信息
	private void fillSharedFriend(SHAREDFRIEND friend,Node el){
		
		NamedNodeMap attr = el.getAttributes();
		
		// A missing USERNAME or BIND becomes an empty string.
		friend.setName(getVal(attr,"USERNAME"));
		friend.setPhone(getVal(attr,"BIND"));
	}
	
	//填充报警信息
	private void fillAlarmInfo(AlarmInfo info,Node el){
		NamedNodeMap attr = el.getAttributes();

		// Used for both CLOUDINFO and HISTORY elements, which therefore share one attribute set.
		info.setFileName(getVal(attr,"FILENAME"));
		info.setDeviceID(getVal(attr,"IPCID"));
		info.setDeviceName(getVal(attr,"IPCNAME"));
		info.setType(getVal(attr,"TYPE"));
		info.setTime(getVal(attr,"TIME"));
		info.setSensorName(getVal(attr,"SENSORNAME"));
		info.setSensorID(getVal(attr,"SENSORID"));
		info.setFileUrl(getVal(attr,"URL"));
	}
	
	//填充监护信息
	private void fillJianhuInfo(Node el){
		// Overwrites rather than appends, so only the last GETUSERINFORES is kept.
		NamedNodeMap attr = el.getAttributes();

		// Joined as ADDRESS/TEL/CHILDNAME/CHILDPHONE, with missing attributes left empty. For
		// example, no TEL gives "Road 1//Ann/555".
		jianhuInfo = getVal(attr,"ADDRESS");
		jianhuInfo += "/" + getVal(attr,"TEL");
		jianhuInfo += "/" + getVal(attr,"CHILDNAME");
		jianhuInfo += "/" + getVal(attr,"CHILDPHONE");
	}
	
	
	private void fillDevice(DEVICE device, Node el) {
		NamedNodeMap attr = el.getAttributes();

        // The UUID attribute is stored as the DID. All eight values are kept as strings, and
        // missing ones become empty.
        device.setID(getVal(attr,"ID"));  
        device.setNAME(getVal(attr, "NAME"));   
        device.setSTATUS(getVal(attr, "STATUS" ));
        device.setDID(getVal(attr,"UUID"));
        device.setREGION(getVal(attr,"REGION"));
        device.setARM(getVal(attr, "ARM"));
        device.setPASSWD(getVal(attr, "PASSWD"));
        device.setOWN(getVal(attr, "OWN"));    

        // Every freshly parsed device starts with session -1.
        device.setSession(-1);

	}

	private void fillUser(User user, Node el) {
		NamedNodeMap attr = el.getAttributes();
		user.setID(getVal(attr,"ID"));
		// Updates the global Config.userid as a side effect. The server's "-1" ID leaves the
		// previous value in place.
		if (!user.getID().equalsIgnoreCase("-1")) {
			Config.userid = user.getID();
		}
		// The password comes from the reply, so it is empty when the reply leaves PASSWD out.
		user.setNAME(getVal(attr,"NAME"));
		user.setTYPE(getVal(attr,"TYPE"));
		user.setREGIONNAME(getVal(attr,"REGIONNAME"));		
		user.setPASSWD(getVal(attr,"PASSWD"));	

		// FRIEND: 好友之间用"/"分隔，字段用"$"分隔：账号$电话$主动方$状态$共享设备ID（多个用";"分隔）
		friendsInfo = getVal(attr, "FRIEND");
		
		// getVal never returns null, so this test always passes and friendsList is created on
		// every fillUser call, even when FRIEND is absent. An empty FRIEND matches neither branch
		// below and leaves the list empty.
		if(friendsInfo != null){
			// friendsList and shareList are only ever created, never cleared. When a reply holds
			// several user elements, their friends and shares all accumulate, while user keeps
			// only the last one.
			if(friendsList == null)
				friendsList = new ArrayList<FRIENDS>();
			
			// Several friends are separated by '/'. split drops trailing empty strings, so
			// "a$1$1$0$/" yields one entry, but an empty middle entry such as "a//b" has no '$'
			// and throws at fields[1].
			if(friendsInfo.contains("/")){

				// For u1$100$1$0$7;9/u2$200$0$1$ this gives two friends and two shares, (u1, 7)
				// and (u1, 9). u2 has an empty share field and adds none.
				String[] tmpFriendsInfo = friendsInfo.split("/");
				for(int i=0;i<tmpFriendsInfo.length;i++){
					
					// The limit of 5 keeps a trailing empty field, so "bob$123$1$0$" gives fields[4] =
					// "" and "bob$123$1$0$7;9" gives fields[4] = "7;9". Any extra '$' stays inside
					// fields[4]. An entry with fewer than four '$' throws
					// ArrayIndexOutOfBoundsException, which ends the whole parse in the
					// constructor's catch.
					String[] fields = tmpFriendsInfo[i].split("\\$", 5);
					FRIENDS friends = new FRIENDS();
					friends.setAccount(fields[0]);
					friends.setPhone(fields[1]);
					friends.setInitiative(fields[2]);
					friends.setStatus(fields[3]);
					friends.setShareID(fields[4]);
					friendsList.add(friends);
					
					// An empty share field adds no SHARE, so shareList can stay null even when
					// friendsList has entries.
					if(!fields[4].equals("")){
						if(fields[4].contains(";")) {
							// Each device ID becomes its own SHARE owned by the friend's account.
							// split drops trailing empties, so "7;9;" gives two shares, not three.
							String[] deviceIDs = fields[4].split(";");
							// split keeps leading empty strings, so ;7 gives a share with an empty
							// device ID before the one for 7.
							for(int j=0;j<deviceIDs.length;j++){
								SHARE share = new SHARE();
								share.setRequestUser(fields[0]);
								share.setDeviceID(deviceIDs[j]);
								if(shareList == null)
									shareList = new ArrayList<SHARE>();
								shareList.add(share);
							}
						}else {
							SHARE share = new SHARE();
							share.setRequestUser(fields[0]);
							share.setDeviceID(fields[4]);
							if(shareList == null)
								shareList = new ArrayList<SHARE>();
							shareList.add(share);
						}
					}
				}
				
			}else if(friendsInfo.contains("$")){
				// Reached only when there is no '/', so the whole attribute is one friend, split
				// by the same field rules. A FRIEND value with neither '/' nor '$' adds no friend.
				String[] fields = friendsInfo.split("\\$", 5);
				FRIENDS friends = new FRIENDS();
				friends.setAccount(fields[0]);
				friends.setPhone(fields[1]);
				friends.setInitiative(fields[2]);
				friends.setStatus(fields[3]);
				friends.setShareID(fields[4]);
				friendsList.add(friends);
				
				// Same share expansion as in the multi-friend branch above.
				if(!fields[4].equals("")){
					if(fields[4].contains(";")) {
						String[] deviceIDs = fields[4].split(";");
						for(int j=0;j<deviceIDs.length;j++){
							SHARE share = new SHARE();
							share.setRequestUser(fields[0]);
							share.setDeviceID(deviceIDs[j]);
							if(shareList == null)
								shareList = new ArrayList<SHARE>();
							shareList.add(share);
						}
					}else {
						SHARE share = new SHARE();
						share.setRequestUser(fields[0]);
						share.setDeviceID(fields[4]);
						if(shareList == null)
							shareList = new ArrayList<SHARE>();
						shareList.add(share);
					}
				}
			}

		}
		
	}

	/**
	 * Walks child nodes recursively and dispatches on element name, ignoring case. Text and
	 * comment nodes have names starting with '#', so they match no branch, and the casts to
	 * Element only run on element nodes.
	 */
	private void parse(Element e) {
		NodeList nl = e.getChildNodes();
		int size = nl.getLength();
		// size is read once; the child list does not change during the walk.
		for (int i = 0; i < size; i++) {
			Node n = nl.item(i);
			String node_name = n.getNodeName();

			// Each of these responses replaces user, so when several appear the last one wins.
			if ("LOGINRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				System.out.println("============LOGINRES==============");
				user = new User();
				fillUser(user, n);
				parse((Element) n);
			}
			else if ("GETIPCSTATUSRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { // 回复
				// Handled like LOGINRES, and the IPC elements below it fill deviceList.
				user = new User();
				fillUser(user, n);
				parse((Element) n);
			}	
			
			else if("IPCS".equalsIgnoreCase(node_name)){	
				// Containers are only descended into.
				parse((Element) n);
			}else if("IPC".equalsIgnoreCase(node_name)){	
				// Devices are appended and never cleared, and the walk continues inside each IPC,
				// so nested IPC elements also become devices.
				DEVICE device = new DEVICE(); 
				fillDevice(device,n);
				deviceList.add(device);
				parse((Element) n);
			}
			
			else if ("UPDATEIPCREGIONRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				// These replies carry no data of their own. Descending into them only lets a
				// RESULT child set result.
				parse((Element) n);
			}
			else if ("ALTERIPCNAMERES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("REGIONADDRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("REGIONDELETERES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("IPCADDRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("IPCDELETERES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			
			else if ("USERADDRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				// Also replaces user, and through fillUser may update Config.userid.
				user = new User();
				fillUser(user, n);
				parse((Element) n);
			}
			else if ("FRIENDADDRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("FRIENDCONFIRMRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("FRIENDNICKNAMERES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("FRIENDDELRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("FRIENDSHARERES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);
			}
			else if ("GETUSERINFORES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				// The reply's own attributes are read before its children are walked.
				fillJianhuInfo(n);
				parse((Element) n);				
				
			}else if ("SETUSERINFORES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);				
			}else if ("SHAREIPCRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);				
			}else if ("SHAREIPCCONFRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);				
			}else if ("CANCLEFRIENDSHARERES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);				
			}
			else if ("GETDOWNTOKENRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);				
			}
			else if ("CLOUDINFO".equalsIgnoreCase(node_name)) { 
				// Only the most recent CLOUDINFO is kept. Each one replaces the previous
				// alarmInfo.
				alarmInfo = null;
				alarmInfo = new AlarmInfo();
				fillAlarmInfo(alarmInfo, n);				
				parse((Element) n);				
			}
			
			else if ("GETDOWNHISTORYTOKENRES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);				
			}
			else if ("HISTORY".equalsIgnoreCase(node_name)) { 
				// One AlarmInfo per HISTORY element, in document order. The list is created on the
				// first one.
				AlarmInfo info = new AlarmInfo();
				fillAlarmInfo(info, n);		
				if(alarmInfoList == null)
					alarmInfoList = new ArrayList<AlarmInfo>();
				alarmInfoList.add(info);
				parse((Element) n);				
			}else if ("SHAREDIPCTORES".equalsIgnoreCase(node_name) && n.getNodeType() == Node.ELEMENT_NODE) { 
				parse((Element) n);				
			}else if ("USERS".equalsIgnoreCase(node_name) ) { 
				parse((Element) n);
			}else if ("USER".equalsIgnoreCase(node_name) ) { 
				// Any USER element at any depth becomes a SHAREDFRIEND; USERS only groups them.
				SHAREDFRIEND frd = new SHAREDFRIEND();
				fillSharedFriend(frd,n);
				if(sharedFriendList  ==  null) 
					sharedFriendList = new ArrayList<SHAREDFRIEND>();
				sharedFriendList.add(frd);			
				parse((Element) n);
			}
			else if ("RESULT".equalsIgnoreCase(node_name) ) { 
				// getTextContent joins all text below the element, whitespace included and
				// untrimmed, so <RESULT> 0 </RESULT> gives " 0 ". RESULT is not descended into,
				// and a later RESULT overwrites an earlier one.
				result = n.getTextContent();
			}
		}

		return;
	}


}
