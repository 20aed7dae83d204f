/*
 * Frames text commands with a sequence number (SN) and an additive checksum, sends them over Wi-Fi
 * or in 20-byte BLE pieces, and matches replies from one or more boxes back to the pending
 * command. A sender creates an instance, which takes the next SN, and calls ProtSendRecv. That
 * registers the instance in the static list m_msgSequel and polls for a result. The receive side
 * calls ProtSetRecvMsgs, which parses each reply, records a per-box status on the matching
 * instance, raises m_isRecvFlag and forwards decoded readings to the UI handler. The ProtGet*
 * helpers read fields from the first stored reply for an SN and cache them in static fields.
 */
package com.fendatra.smarthub.protocol;

import android.os.Handler;
import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.fendatra.smarthub.guide.GuideTwoActivity;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.guide.model.ModelEntity;
import com.fendatra.smarthub.guide.model.ModelItem;
import com.fendatra.smarthub.guide.tool.ModeProvisionTool;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ProtMsgCMD {
	public static final String TAG = "ProtMsgCMD";

	/**
	 * Header formats; ProtInitMsg picks one from the outgoing frame's prefix, and a TYPE_SNZ
	 * message counts as finished as soon as it is checked.
	 */
	public static final int TYPE_SHZ = 0; //"SH"AB;, //SHX interface
	public static final int TYPE_SFZ = 1; //"SF"BC;, //SAP interface
	public static final int TYPE_SNZ = 2; //"SN"*#+~; //NovaStar interface

	private static ModeProvisionTool mTool;


	private static final boolean IS_DEBUG = false;      //log 日志显示
	private static final boolean DEBUG_CHECKCMD = false;      //使能显示错误IF CMD

	/**
	 * SN of this message, taken from m_msgSN in the constructor and written into the frame and the
	 * m_msgSequel lookup.
	 */
	public int m_currSN = 0;                //消息SN
	/**
	 * Counter shared by all instances; it runs 1..0xFFFF and wraps back to 1.
	 */
	public static volatile int m_msgSN;         //消息总SN
	/**
	 * Status values used below: 1 not started, 4 sending or updating, 2 sent and waiting, then the
	 * final values 8 (all OK), 16 (all failed), 32 (mixed) and 64 (timed out).
	 */
	public volatile int m_msgstatus = 1;  //消息状态
	public int m_headType = TYPE_SHZ;                 //消息头格式
	public String m_send_msg;                       //现发送的数据
	public int m_send_num = 0;                    //发送次数
	public long m_send_time;                        //现发送的时间戳
	public long m_createtime;
	public volatile long m_modifytime;
	/**
	 * The three m_recv_* arrays are indexed by box ID minus 1 and sized by ProtInitMsg: one slot
	 * for a single box, m_boxNum slots for a 0xFF broadcast.
	 */
	public String[] m_recv_msgs;                    //收到的每个箱应的的数据
	public long[] m_recv_times;                     //收到的每个箱应的的时间戳
	/**
	 * Per-box status: 1 means no reply yet, 255 means skipped, 0 means OK, and any other value is
	 * a failure code summed by ProtGetMsgStatus.
	 */
	public int[] m_recv_statuses;                   //消息状态
	public int m_recv_num;                    //收到的应答数量

	/**
	 * Set by the receive path after any accepted reply and cleared by the polling loop in
	 * ProtSendRecv; one flag serves all messages.
	 */
	public static volatile boolean m_isRecvFlag = false;
	/**
	 * Box count used for broadcast messages; ProtGetBoxNum overwrites it from a reply.
	 */
	public static volatile int m_boxNum = 25;
	/**
	 * Reply timeout in ms shared by every pending message; calMaxTimeout overwrites it on each
	 * ProtSendRecv.
	 */
	public static volatile long m_maxTimeout = 1000L;
	public static volatile String mProName;
	public static volatile String mPixDis;
	public static volatile String mGrayScale;
	public static volatile String mMaxBri;
	public static volatile String mContrast;
	public static volatile String mBoxSize;
	
	public static volatile int mSysBri = 50;
	public static volatile int mSysCol = 6500;
	public static volatile int mSysAda;
	
	public static volatile String mMcuVer;
	public static volatile String mFpgaVer;

	// 不发送的设备ID
	public static volatile List<Integer> m_skip_devicel = new ArrayList<Integer>();
	//需要发送的数据放到这里，整个类只有一份数据
	public static volatile List<ProtMsgCMD> m_msgSequel = new ArrayList<ProtMsgCMD>();

    /**
     * Static handler for UI messages; initHandler and every constructor replace it, so the last
     * one set serves all instances.
     */
    private static Handler mActivityHandler = null;
	public static void initHandler(Handler activityHandler) {
		mActivityHandler = activityHandler;
	}

	//------------------------------------------------------------------------------------------------------------
	//发送接收消息，最多发送3次，发送失败继续发送直到接收状态
	public boolean ProtSendRecv(String send_str) throws InterruptedException {
	    int send_sn = ProtInitMsg(send_str);
	    // Must run before sending, because ProtChkIdxMsgRslt also measures timeouts against
	    // m_maxTimeout.
	    calMaxTimeout(send_str);
	    for(int maxsend=0; maxsend<3; ){
	        Log.i(TAG, "ProtSendRecv: 最大超时时间" + m_maxTimeout);
			maxsend++;

            Log.i(TAG, "发送次数：" + maxsend);
			// ProtSendMsg itself refuses after three sends of this instance, so a failed send also
			// uses up an attempt here.
			if( ProtSendMsg( ) == -1 ) {
				Log.i(TAG, "发送失败！");
				continue;
			}
			long startTime = System.currentTimeMillis();
			while ( true ){
				if (  System.currentTimeMillis() - startTime  < m_maxTimeout) {
					if ( m_isRecvFlag ) {
						m_isRecvFlag = false;
						// The result is checked only after the receive flag is raised. Until then,
						// boxes with status 1 make ProtChkSNMsgRslt return false.
						if ( ProtChkSNMsgRslt(send_sn) ){
							if( ProtGetMsgRslt( send_sn ) == 8 ){
								return true;
							} else if( ProtGetMsgRslt( send_sn ) == 16 ){
								return false;
							} else if( ProtGetMsgRslt( send_sn ) == 32 ){
								return true;
							}
						}
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
						showTip("ProtSendRecv: sleep错: " + maxsend);
						return false;
					}
					continue;
				}else {
					showTip("ProtSendRecv: 接收失败: " + maxsend);
					break;
				}
			}
			
			// Last check after the wait ran out, in case a reply arrived between the last poll and
			// the timeout.
			if ( ProtChkSNMsgRslt ( send_sn ) ){
				LogUtils.i( TAG,"ProtSendRecv: result: " + ProtGetMsgRslt( send_sn ) );
				if( ProtGetMsgRslt( send_sn ) == 8 ){
					showTip("ProtSendRecv: 全对2: " + maxsend);
					return true;
				} else if( ProtGetMsgRslt( send_sn ) == 16 ){
					showTip("ProtSendRecv: 全错2: " + maxsend);
					return false;
				} else if( ProtGetMsgRslt( send_sn ) == 32 ){
					showTip("ProtSendRecv: 部分成功: " + maxsend);
					return true;
				}
			}		
		}
		showTip("ProtSendRecv: 默认失败！");
		return false;
	}

	/**
	 * 发送字符串
	 * @param str 需要发送的字符串
	 */
	public static boolean ProtSend(String str) {
		// Hands the text to the UI thread through the handler and returns what mySendMessage
		// reports; returns false when no handler is set.
		if (mActivityHandler!=null) {
			LogUtils.e("ProtSend3",str);
			return ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_BLESEND, "bsd", str);
		}
		return false;
	}

	/**
	 * 发送字符串
	 * @param str 需要发送的字符串
	 */
	public static boolean ProtSendNew(String str) {
		// Sends over Wi-Fi in one call if that link is up, otherwise in 20-byte BLE pieces.
		// Returns false only when a piece fails three times; in every other case, including when
		// neither link is connected, it returns true.
		LogUtils.e("ProtSend3",str);
		//数据分包发送
		byte[] bsData = str.getBytes();
		// Piece count rounds up. For example, 45 bytes gives 45/20 = 2 plus 1 for the remainder,
		// so three pieces: bytes 0-19, 20-39 and 40-44.
		int cbLen=bsData.length;
		int sendTime=cbLen/20;
		if(cbLen%20!=0)
			sendTime++;
		int bytesLength = 20;   // 每次发送的字节数长度
		LogUtils.e("ProtSend3: total section-" + sendTime);

		LeProxy mLeProxy = LeProxy.getInstance();

		if (WifiProxyForClient.getInstance().isConnect()) {
			WifiProxyForClient.getInstance().sendMessage(str);
		} else {
			if (mLeProxy.isConnected(MainActivity.gBleAddress) ) {
				int sendNum = 0;
				for (int index = 0; index < sendTime; index++) {
					byte[] piece;
					if (index == sendTime - 1) {
						piece = Arrays.copyOfRange(bsData, index * bytesLength, cbLen);
					} else {
						piece = Arrays.copyOfRange(bsData, index * bytesLength, (index + 1) * bytesLength);
					}
					LogUtils.e("section" + index + "msg:" + new String(piece));
					//----------开始发送数据------------------
					long startTime=System.currentTimeMillis();
					// Up to three tries per piece, sleeping 33 ms and then 66 ms between them.
					// sendNum goes back to 0 after each success, so the limit applies to each
					// piece separately.
					while (sendNum < 3) {
						if (!mLeProxy.send(MainActivity.gBleAddress, piece)) {
							sendNum++;
							if (sendNum >= 3) {
								return false;
							}
							LogUtils.i(TAG, "retry send: " + sendNum);
							try {
								Thread.sleep(sendNum * 33);
							} catch (Exception e) {
								e.printStackTrace();
							}
							//发送失败重新发送
							continue;
						}
						Log.e(TAG, "ProtSendNew: 发送成功 " + (System.currentTimeMillis() - startTime) + " ms " + new String(piece));
						startTime = System.currentTimeMillis();
						sendNum = 0;
						// Each piece that was sent is also posted to the UI handler under
						// HANDLER_WHAT_BLESEND_2SAVE.
						ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_BLESEND_2SAVE, "bsd", new String(piece));
						//隔一定时间发送数据，防止数据发送太快模块接收存在问题
						if(index != sendTime-1){
							try {
								Thread.sleep(1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Allows 200 ms for each started 20-character block plus one more. For example, a 45-character
	 * command gives (2 + 1) * 200 = 600 ms.
	 */
	private long calMaxTimeout( String str ){
		m_maxTimeout = ( str.length() / 20 + 1 ) * 200;
		return m_maxTimeout;
		
	}

	/**
	 * m_msgstatus starts at 1, so every new instance takes the next SN. For example, after 0xFFFF
	 * the counter goes to 0x10000, which is past the limit, so it becomes 1.
	 */
	public ProtMsgCMD( Handler activityHandler ) {
		mActivityHandler = activityHandler;
		if( m_msgstatus == 1 ){
			if( ( ++ m_msgSN ) > 0xFFFF ) m_msgSN = 1;
			m_currSN = m_msgSN;
			m_createtime = System.currentTimeMillis();
		}
		mTool = ModeProvisionTool.getInstance();
	}

	/**
	 * Builds the frame as command + ",SSSS," (SN as four hex digits) + checksum as two hex digits
	 * + "#\r\n". For example, SN 26 adds ",001A,". It then sizes the reply arrays and marks
	 * skipped boxes. It returns the SN.
	 */
	public int ProtInitMsg( String sendStr ) {
		String head = sendStr;
		String footer = String.format ( ",%04X,", m_currSN );
		head = head + footer;
		// The checksum covers the text built so far. That text has no '#' yet, so ProtDataCRC sums
		// everything from index 3 on.
		footer = String.format ( "%02X#\r\n", ProtDataCRC( head ) );
		head = head + footer;
		LogUtils.e("ProtSend2",head);
		m_send_msg = head;

		int recvNum = 0;

		// The target box is read from characters 3-4 of the outgoing frame, in decimal; "FF" means
		// broadcast.
		int boxid = ProtGetBoxID( head, TYPE_SFZ );
		if(boxid == 0xff){
			recvNum = m_boxNum;
		} else {
			recvNum = 1;
		}
		showTip( "ProtInitMsg：" +"bid=" + boxid + " recvNum=" + recvNum );

		m_recv_msgs = new String[recvNum];
		m_recv_times = new long[recvNum];
		m_recv_statuses = new int[recvNum];
		Arrays.fill( m_recv_statuses, 1 );      // 未初始化

		// If none of the prefixes match, m_headType keeps its previous value, which starts as
		// TYPE_SHZ.
		if( head.indexOf("SFz") == 0 ){
			m_headType = TYPE_SFZ;
		} else if( head.indexOf("SF") == 0 ){
			m_headType = TYPE_SFZ;
		} else if( head.indexOf("SNz") == 0 ){
			m_headType = TYPE_SNZ;
		}

		// Box IDs are 1-based. A single-box message checks its own ID, and a broadcast checks i +
		// 1 for each slot.
		for(int i=0;i<recvNum;++i){
			if( recvNum == 1){
				if( m_skip_devicel.contains(boxid) ){
					m_recv_statuses[0] = 255;      // 跳过
				}
			} else {
				if( m_skip_devicel.contains( i + 1 ) ){
					m_recv_statuses[i] = 255;      // 跳过
				}
			}
		}
		return m_currSN;
	}


	public int ProtSendMsg( ) {
		return ProtSendMsg( m_send_msg );
	}

	/**
	 * Sends at most three times per instance. On success it stamps the send and modify times, sets
	 * status 2 and stores this instance in m_msgSequel under its SN, replacing any entry with the
	 * same SN. It returns -1 when the limit is reached or the send fails, and the status then
	 * stays 4.
	 */
	public int ProtSendMsg( String sp_msg ) {
		if( m_send_num < 3 ){
			m_msgstatus = 4;  //发送中
			// m_send_msg is reused once built, so sp_msg only matters on the first send.
			if( m_send_msg == null ) {
				ProtInitMsg( sp_msg );
			}
			if( ProtSendNew( m_send_msg ) ) {
				m_send_num ++;
				m_send_time = System.currentTimeMillis();
				m_modifytime = System.currentTimeMillis();
				m_msgstatus = 2;  //已发送等待接收
				ProtAddMsgList( m_currSN );
				return m_currSN;
			}
		}
		return -1;
	}

	//-------------------------------------------------------------------------------------------
	public static void ProtSetRecvMsgs( String recv_str ) {
		int flagend;
		while(true)
		{
			flagend = recv_str.indexOf("\r\n");
			if(flagend<=0)
			{
				break;
			}
			ProtSetRecvMsg( recv_str.substring(0, flagend+2 ) );
			if(recv_str.length()>flagend+2)
			{
				recv_str = recv_str.substring(flagend+2);
			}
			else
			{
				return;
			}
		}
		if( recv_str.length() > 10)
		{
			ProtSetRecvMsg( recv_str );
		}
	}

	/**
	 * Returns the SN on success, -129 for a bad box ID or address character, -131 for a checksum
	 * mismatch, and -128 for a missing or unknown SN. A "DBD" request disconnects BLE first, but
	 * the frame is still parsed.
	 */
	public static int ProtSetRecvMsg( String recv_str_org ) {
		int boxid = 0;
		String recv_str;
		int idx_t = 0;

		if ( recv_str_org.contains("DBD")) {
			Log.i(TAG, "dealwithMsgFromBox: 断开蓝牙连接申请 ");
			MainActivity.gLeProxy.disconnect(MainActivity.gBleAddress);
			Log.i(TAG, "ProtSetRecvMsg: 蓝牙断开提示文本 其他设备占用蓝牙");
			GuideTwoActivity.BleDisconnectTips = 1;
			Log.i(TAG, "dealwithMsgFromBox: 断开蓝牙连接成功 ");
		}

		// The last "+ACK" is used. A bare "ACK" gets a "+" prepended so that the box ID is still
		// at characters 6-7. For "+DAT" the first occurrence is used.
		if ( recv_str_org.contains("+ACK")) {
			idx_t = recv_str_org.lastIndexOf("+ACK");
			recv_str = recv_str_org.substring(idx_t);
			boxid = ProtGetBoxID( recv_str, 2 );
		} else if ( recv_str_org.contains("ACK")) {
			Log.i(TAG, "出现乱码情况");
			idx_t = recv_str_org.lastIndexOf("ACK");
			recv_str = recv_str_org.substring(idx_t);
			recv_str = "+"+recv_str;
			boxid = ProtGetBoxID( recv_str, 2 );
		} else if ( recv_str_org.contains("+DAT")) {
			idx_t = recv_str_org.indexOf("+DAT");
			recv_str = recv_str_org.substring(idx_t);
			boxid = ProtGetBoxID( recv_str, 3 );
		} else {
			boxid = 0;
			recv_str = recv_str_org;
		}
		showTip( "ProtSetRecvMsg：" +"bid=" + boxid + " m_boxNum=" + m_boxNum );
		// This also rejects the -1 that ProtGetBoxID returns for short or non-numeric IDs, and the
		// 0 set for frames with no ACK or DAT.
		if( boxid < 1 ){
			return -129;
		}

		//去除换行符号
		int idx_zh = recv_str.lastIndexOf('#');
		// Cuts everything after the last '#', so the checksum check sees '#' as the final
		// character.
		if(idx_zh>0) recv_str = recv_str.substring(0, idx_zh+1);
		showTip( "ProtSetRecvMsg：" + "msg：" + recv_str );

		if( recv_str.length() < 5 || !checkAppFlag(recv_str.charAt( 4 )) ){
			Log.e(TAG, "SHX== ACK_ERR_ADDR");
			return -129;
		}

		if (!ProtChkMsgCRC( recv_str )) {
			showTip( "ProtSetRecvMsg：" + "crc错误");
			Log.e(TAG, "ProtSetRecvMsg: crc错误" );
			return -131;
		}
		int sn = ProtGetMsgSN( recv_str );
		if ( sn < 0 ) {
			Log.e(TAG, "ProtSetRecvMsg: 没有有效SN " + sn);
			return -128;
		}

		// The array length limits box IDs. A reply with ID 0xFF (255) is therefore rejected unless
		// 255 or more slots were allocated.
		int idx = ProtGetListIndex( sn );
		showTip( "ProtSetRecvMsg：" + "sn=" + sn + " idx=" + idx);
		if( idx < 0 || idx >= m_msgSequel.size()){
			return -128;
		}

		if( boxid > m_msgSequel.get(idx).m_recv_msgs.length ){
			return -129;
		}

		showTip("ProtSetRecvMsg：" + "sn=" + sn + " idx=" + idx + " bid=" + boxid );
        // Setting 4 clears any final status, so that the ProtChkIdxMsgRslt call below computes the
        // result again instead of returning early.
        m_msgSequel.get(idx).m_msgstatus = 4;
		// 跳过的箱体和已成功的箱体不再更新
		if( m_msgSequel.get(idx).m_recv_statuses[boxid-1] != 255 && m_msgSequel.get(idx).m_recv_statuses[boxid-1] != 0  ) {
			m_msgSequel.get(idx).m_recv_msgs[boxid-1] = recv_str;
			m_msgSequel.get(idx).m_recv_times[boxid-1] = System.currentTimeMillis();
			m_msgSequel.get(idx).m_recv_statuses[boxid-1] = ProtGetMsgStatus( recv_str );
			m_msgSequel.get(idx).m_recv_num ++;
		}

		// False means some box still has status 1, so the message goes back to waiting (2).
		if( ! ProtChkIdxMsgRslt( idx ) ){
			m_msgSequel.get(idx).m_msgstatus = 2;  // 收到未知数据， 恢复等待接收
		}

		// Raised only after the status update above, so the polling sender sees the new result.
		m_isRecvFlag = true;
		showTip("ProtSetRecvMsg：" + "m_isRecvFlag=" + m_isRecvFlag);
		Log.i(TAG, "ProtSetRecvMsg: m_isRecvFlag true");
		dealwithMsgFromBox(recv_str);
		return sn;

	}

	/**
	 * Each keyword check below is independent, so one frame can trigger several of them; for
	 * example, every "+DAT" reply also matches "DAT". The color-temperature limits are read from
	 * MainActivity.deviceID when the method starts, so a DEV reply changes them only for later
	 * frames.
	 */
	private static void dealwithMsgFromBox(String recv_str) {
		ModelEntity entity;
		String data;
		int max;
		int min = 2000;
		if(MainActivity.deviceID ==1){
			max = 9999;
		}else if(MainActivity.deviceID ==2){
			max = 10000;
		}else{
			max = 9500;
			min = 4000;
		}
		// Test mode replaces the reply with a fixed SIG frame.
		if(ScreenFragment.testSigFlag){
			recv_str = "+ACKZ:01R01.11,00+GTSIG=,d,1,4,a,0,b,0,c,0,d,1,$,0003,49#";
		}
		Log.i(TAG, "dealwithMsgFromBox: " + recv_str);
		// Fields are name, on/off, length, then name/on-off pairs. For example, the test frame
		// gives "d,1,4,a,0,b,0,c,0,d,1": curName "d", curState true, len 4, and items a, b and c
		// off and d on. Nothing is posted unless len > 0.
		if(recv_str.contains("SIG")){
			data  = getFieldData(recv_str);
			if(data != null){//13,$
				Log.i(TAG, "data: " + data);
				String[] strs = data.split(",");//触发名字,开关,触发长度,对应触发源１,对应开关,对应触发源２,对应开关...
				entity = new ModelEntity();
	            if(strs.length > 2 && isInteger(strs[2])){
	                Log.i(TAG, "命令内的长度: ");
	                Log.i(TAG, "dealwithMsgFromBox: " + Arrays.toString(strs));
	                entity.curName = strs[0];
	                entity.curState = strs[1].equals("1");
	                entity.len = StringToInt(strs[2], 10);
	                for (int i = 3; i + 1 < strs.length; i++) {
	                    entity.modelItemList.add(new ModelItem(strs[i],strs[++i].equals("1")));
	                }
				entity.logi();
				if(entity.len > 0&&mActivityHandler!=null)
					ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_SIG, entity);
			}
			
		}

		}
		// Same layout as SIG, but each name is mapped through mTool.getModeWithString.
		if(recv_str.contains("MOD")){
			data  = getFieldData(recv_str);
			if(data != null){
				Log.i(TAG, "data: " + data);
				String[] strs = data.split(",");//模式名字, 开关,模式长度,对应模式1,开关,对应模式2,开关...

				entity = new ModelEntity();
				if(strs.length > 2 && isInteger(strs[2])){
	                Log.i(TAG, "命令内的长度: ");
	                Log.i(TAG, "run: " + Arrays.toString(strs));

	                entity.curName = mTool.getModeWithString(strs[0]);
	                entity.curState = strs[1].equals("1");
	                entity.len = StringToInt(strs[2], 10);
	                for (int i = 3; i + 1 < strs.length; i++) {
	                    entity.modelItemList.add(new ModelItem(mTool.getModeWithString(strs[i]),strs[++i].equals("1")));
	                }
				entity.logi();
                if(entity.len > 0)
				ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_MOD, entity);
            }
			
		}
		}
		// First field is brightness; it is posted only if it is within 0..100.
		if(recv_str.contains("BRI")){
			data  = getFieldData(recv_str);
			if(data != null){
				String[] strs = data.split(",");
				if(strs.length > 0){
					int bri = StringToInt(strs[0], 10);
					if(bri>=0&&bri<=100)
						ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_READBRI,bri);
				}
			}
		}
		// Fields are color first and brightness second. Color is range-checked before 9901..9999
		// is reported as 10000, so a value of 9950 from device 1 is posted as 10000.
		if(recv_str.contains("DAT")){	//SHZCMD,SET=,003,DAT=,3500,80,$,	+DATZ,L01,GTDAT=,3000,80,$,0031,CEFD&01
			data  = getFieldData(recv_str);
			if(data != null){
				String[] strs = data.split(",");
				if(strs.length > 1){
					int bri = StringToInt(strs[1], 10);
					int col = StringToInt(strs[0], 10);
					if(bri>=0&&bri<=100)
						ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_READBRI,bri);
					if(col>=min&&col<=max)
						ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_READCOL,col > 9900 ? 10000 : col);
				}
			}
		}
		// Here the rounding to 10000 happens before the range check. For device 1 (max 9999), a
		// value of 9950 becomes 10000 and is not posted.
		if(recv_str.contains("COL")){
			data  = getFieldData(recv_str);
			if(data != null){
				String[] strs = data.split(",");
				if(strs.length > 0){
					int col = StringToInt(strs[0], 10);
					if(col>9900){
						col=10000;
					}
					if(col>=min&&col<=max)
						ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_READCOL,col);
				}
			}
		}
		// Sets MainActivity.deviceID from the model text in the reply and posts it to the UI. This
		// affects the color limits used by later calls.
		if(recv_str.contains("DEV")){
			if(recv_str.contains("AMPS200N")){
				MainActivity.deviceID = 2;
				ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_DEV,0);
			}else if(recv_str.contains("Mee210")){
				MainActivity.deviceID = 1;
				ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_DEV,1);
			}
		}
	}

	// 取 "=," 与 ",$" 之间的数据，格式不符时返回 null
	private static String getFieldData(String recv_str) {
		// The last ",$" is used. For example, "X=,1,2,$" gives "1,2", and "X=,$" gives the empty
		// string.
		int sta = recv_str.indexOf("=,");
		int end = recv_str.lastIndexOf(",$");
		if (sta < 0 || end < sta + 2) {
			return null;
		}
		return recv_str.substring(sta + 2, end);
	}

	public static boolean isInteger(String str) {
        // Because \d* also allows no digits, "" and "+" match; StringToInt then turns them into
        // -1.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
	}
	
	/**
	 * Accepts only ASCII letters. ProtSetRecvMsg applies this to character 4 of each reply.
	 */
	private static boolean checkAppFlag( Character appchar ) {
		if((appchar >= 'a' && appchar <= 'z') || (appchar >= 'A' && appchar <= 'Z') )
		return true;
		return false;
	}

	//-------------------------------------------------------------------------------------------
	public static int ProtGetMsgRslt( int sn ) {
		int idx = ProtGetListIndex( sn );
		Log.v("mazt", "idx="+idx);
		Log.v("mazt", "m_msgSequel.size()="+m_msgSequel.size());
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}else {
			ProtChkIdxMsgRslt( idx );
			int status=-1;
			try {
				status = m_msgSequel.get( idx ).m_msgstatus;

			}catch (Exception e){
				e.printStackTrace();
			}
			return status;
		}
	}
	public static boolean ProtChkSNMsgRslt( int sn ) {
		return ProtChkIdxMsgRslt( ProtGetListIndex( sn ) );
	}

	/**
	 * Returns true once the message has a final status and sets that status. Returns false while
	 * any box is still 1 and the timeout has not passed. For example, box statuses [0,255,0] give
	 * 8, [0,129,255] give 32, and [129,255,130] give 16. If every box is skipped, the result is 8.
	 */
	public static boolean ProtChkIdxMsgRslt( int idx ) {
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return false;
		}
		if (m_msgSequel == null || m_msgSequel.get(idx) == null) {
			return false;
		}

		int w_status = m_msgSequel.get( idx ).m_msgstatus;


		int headType = m_msgSequel.get( idx ).m_headType;


		// Final statuses and SNZ messages return without being checked again.
		if( w_status == 8 || w_status == 16 ||  w_status == 32 || w_status == 64 || headType == TYPE_SNZ ){
			return true;
		} else {
			// The timeout counts from m_modifytime, which is set at each send, not from the first
			// send.
			if( ( System.currentTimeMillis() - m_msgSequel.get( idx ).m_modifytime ) > m_maxTimeout ){
				m_msgSequel.get( idx ).m_msgstatus = 64;  //消息超时
				return true;
			}
			//未到超时时间，继续接收

			int box = m_msgSequel.get( idx ).m_recv_statuses.length;

			// SFZ 转发：第一个箱体成功即视为全部成功
			if( headType == TYPE_SFZ && box > 0 && m_msgSequel.get( idx ).m_recv_statuses[0] == 0 ){
				m_msgSequel.get( idx ).m_msgstatus = 8;
				return true;
			}

			int okcount = 0;
			int skipcount = 0;
			int nggcount = 0;
			for( int i = 0; i<box; i ++ ){
				if( m_msgSequel.get( idx ).m_recv_statuses[ i ] == 1 ) {
					// 收到未知数据， 恢复等待接收
					LogUtils.i(TAG,"ProtChkIdxMsgRslt MSG_UNINIT " + i);
					return false;
				}else if( m_msgSequel.get( idx ).m_recv_statuses[ i ] == 255 ) {
					skipcount ++;
				}else if( m_msgSequel.get( idx ).m_recv_statuses[ i ] == 0 ) {
					okcount ++;
				}else {
					nggcount ++;
				}
			}
			if( skipcount + okcount == box ){
				m_msgSequel.get( idx ).m_msgstatus = 8;
			} else if( skipcount + nggcount == box ){
				m_msgSequel.get( idx ).m_msgstatus = 16;
			} else {
				m_msgSequel.get( idx ).m_msgstatus = 32;
			}
		}
		return true;
	}

	//返回 状态码（十六进制）， 多个状态加起来
	public static int ProtGetMsgStatus( String recv_str ) {
		showTip("ProtGetMsgStatus： " + recv_str);
		int status = 0;

		int anddata = recv_str.indexOf(",");
		if(anddata < 0)
			return 128;

		recv_str = recv_str.substring(anddata+1);
		for (int i = 0; i<256; i++) {
			if(recv_str.length() < 2)
				break;
			int x = StringToInt(recv_str.substring(0, 2),16);
			switch (x) {
				case 0:
				case 128:
				case 129:
				case 130:
				case 131:
				case 132:
				case 133:
				case 134:
				case 135:
				case 136:
				case 137:
				case 138:
				case 139:
				case 140:
				case 141:
					break;
				default:
					return 128;
			}
			status += x ;
			anddata = recv_str.indexOf("&");
			if(anddata >= 0 && recv_str.length() > anddata +1){
				recv_str = recv_str.substring(anddata + 1);
				if (recv_str.charAt(0) == '+') return status;      //相应帧头 return，重新接收时只重发一条
			}
			else
				return status;
		}

		showTip("ProtGetMsgStatus：" + "ack=" + status);
		return status;
	}

	/**
	 * Parses the fifth comma-separated field of the first reply as hex. Returns 0 if there are
	 * fewer than five fields, and -1 if parsing fails or the SN is unknown.
	 */
	public static int ProtGetVbo2HdmiSta( int sn ) {	//for VBO 
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}else {
			String[] recv_split = m_msgSequel.get( idx ).m_recv_msgs[0].split(",");      //VBO
			if( recv_split.length >= 5 )
				return StringToInt(recv_split[4], 16);
			//例 +DATM,ACTD,0001C00000000000,0033,3D#
			return 0;
		}
	}

	/**
	 * Reads the value that starts one character after "NUM" and ends at the next comma, and caches
	 * it in m_boxNum. "NUM" at index 0 is also rejected.
	 */
	public static int ProtGetBoxNum(int sn) {
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}
		String recv_str = m_msgSequel.get( idx ).m_recv_msgs[0];	//SPA interface
		int sta = recv_str.indexOf( "NUM" );
		if(sta <= 0)
			return -1;
		sta += 4;
		if(sta >= recv_str.length())		//防止空数据
			return -1;
		String temp_str = recv_str.substring(sta);
		sta = temp_str.indexOf( ',' );
		if( sta != -1){
			m_boxNum = StringToInt(temp_str.substring(0,sta));
		} else
			return -1;
		return m_boxNum;
	}

	public static String ProtGetStrData(int sn) {
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return "";
		}else {
			return m_msgSequel.get( idx ).m_recv_msgs[0];      //VBO
		}
	}

	/**
	 * Skips "GAS" plus two more characters. The value ends one character before the last '$',
	 * which drops the ",". The first six comma-separated integers are returned; fewer fields or a
	 * non-number gives an empty array.
	 */
	public static int[] ProtGetGAS( int sn ) {
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return new int[0];      // 返回0长度数组
		}
		String recv_str = m_msgSequel.get( idx ).m_recv_msgs[0];	//SPA interface
		int sta = recv_str.indexOf( "GAS" );
		if(sta <= 0)
			return new int[0];
		sta += 5;
		if(sta >= recv_str.length())		//防止空数据
			return new int[0];
		int end = recv_str.lastIndexOf("$")-1;
		if(end < sta)
			return new int[0];
		String temp_str = recv_str.substring(sta ,end);

		String[] strs = temp_str.split(",");   //r,g,b,r,g,b
		Log.i(TAG, "ProtGetGAS: " + Arrays.toString(strs));

		int[] data = new int[6];
		if(strs.length < data.length)
			return new int[0];
		try {
			for (int i = 0; i < data.length; i++) {
				data[i] =Integer.parseInt(strs[i]);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return new int[0];
		}

		return data;
	}
	
	/**
	 * Returns the first field after "GTBRI" and its first comma and caches it in mSysBri. For
	 * example, "GTBRI=,80,$" gives 80.
	 */
	public static int ProtGetSysBri( int sn ) {		//for GTBRI save data
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}
		String recv_str = m_msgSequel.get( idx ).m_recv_msgs[0];
		if( recv_str != null ){
			int sta = recv_str.indexOf( "GTBRI" );
			if(sta > 0){
				recv_str = recv_str.substring(sta);
				sta = recv_str.indexOf( ',' );
				if(sta > 0){
					recv_str = recv_str.substring(sta+1);
					sta = recv_str.indexOf( ',' );
					if( sta != -1){
						mSysBri = StringToInt(recv_str.substring(0,sta));
						return mSysBri;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Same scheme as ProtGetSysBri, for "GTCOL", cached in mSysCol.
	 */
	public static int ProtGetSysCol( int sn ) {		//for GTCOL save data
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}
		String recv_str = m_msgSequel.get( idx ).m_recv_msgs[0];	//SPA interface
		int sta = recv_str.indexOf( "GTCOL" );
		if(sta > 0){
			recv_str = recv_str.substring(sta);
			sta = recv_str.indexOf( ',' );
			if(sta > 0){
				recv_str = recv_str.substring(sta+1);
				sta = recv_str.indexOf( ',' );
				if( sta != -1){
					mSysCol = StringToInt(recv_str.substring(0,sta));
					return mSysCol;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Each pass moves past the next comma. The value ends up being the third field after "GTCFG".
	 * For example, "GTCFG=,1,2,3,4," gives 3, cached in mSysAda.
	 */
	public static int ProtGetSysCfg( int sn ) {		//for GTCFG save data
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}
			String recv_str = m_msgSequel.get( idx ).m_recv_msgs[0];	//SPA interface

		int sta = recv_str.indexOf( "GTCFG" );
		for (int i = 0;i<4;i++) {
			if(sta<0)
				return -1;
			recv_str = recv_str.substring(sta+1);
			sta = recv_str.indexOf( ',' );
		}

		sta = recv_str.indexOf( ',' );
		if( sta != -1){
			mSysAda = StringToInt(recv_str.substring(0,sta));
			return mSysAda;
		}

		return -1;
	}

	/**
	 * 解析gtgam指令，存放进入List
	 * @param sn
	 * @param mGammarGreenBlue
	 * @return 返回解析的通道类型，m_msgSequel为空时返回-1
	 */
	public static int ProtGetSysGam(int sn, List<String> mGammarGreenBlue) {
		// Handles up to six "GTGAM" sections of one reply in order. In each one, a first field of
		// one or two characters is skipped and marks typ as the pass number. One more field is
		// skipped, and the next non-empty field is inserted at position i. List.add(i, ...) needs
		// the list to already hold at least i entries.
		int idx = ProtGetListIndex( sn );
		int typ=-1;
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}
		String recv_str = m_msgSequel.get( idx ).m_recv_msgs[0];	//SPA interface
		for (int i = 0; i <6; i++) {
			int sta = recv_str.indexOf( "GTGAM" );
			if(sta<0)
				return typ;
			recv_str = recv_str.substring(sta);
			sta = recv_str.indexOf( ',' );
			if(sta<0)
				continue;
			recv_str = recv_str.substring(sta+1);
			sta = recv_str.indexOf( ',' );

			if(sta>0&&sta<=2) {
				recv_str = recv_str.substring(sta);
				sta = recv_str.indexOf( ',' );
				typ=i;
			}

			if(sta<0)
				continue;
			recv_str = recv_str.substring(sta+1);
			sta = recv_str.indexOf( ',' );//RB灰度
			if(sta<0)
				continue;
			recv_str = recv_str.substring(sta+1);
			sta = recv_str.indexOf( ',' );//GB灰度
			if( sta > 0){
				mGammarGreenBlue.add(i,recv_str.substring(0,sta));
			}
		}
		
		return typ;
	}

	/**
	 * Returns a bit mask: 0x01 when the text after "RMCUAPP" up to a comma was stored in mMcuVer,
	 * and 0x02 for "FPGA" into mFpgaVer. When RMCUAPP is found, the FPGA search only covers the
	 * text after it.
	 */
	public static int ProtGetSysVer( int sn ) {		//for RBOX save version
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}
		int rt = 0;
		int sta = 0;
		String recv_str = m_msgSequel.get( idx ).m_recv_msgs[0];	//SPA interface

		sta = recv_str.indexOf( "RMCUAPP" );
		if(sta >= 0){
			sta += 7;
			if(sta < recv_str.length())
			{
				recv_str = recv_str.substring(sta);
				sta = recv_str.indexOf( ',' );
				if(sta > 0){
					mMcuVer = recv_str.substring(0,sta);
					rt |= 0x01;
				}
			}
		}

		sta = recv_str.indexOf( "FPGA" );
		if(sta >= 0){
			sta += 4;
			if(sta < recv_str.length())
			{
				recv_str = recv_str.substring(sta);
				sta = recv_str.indexOf( ',' );
				if(sta > 0){
					mFpgaVer = recv_str.substring(0,sta);
					rt |= 0x02;
				}
			}
		}

		return rt;
	}
	
	/**
	 * After "PRO" and one more character, it reads the fields in order: name (0x01), one skipped
	 * field, pixel pitch (0x02 unless "0.0"), max brightness (0x08 unless "0"), grayscale (0x10
	 * unless "0"), contrast (0x20), then width and height combined as "WxH" (0x04 unless either is
	 * "0"). Parsing stops with the bits gathered so far when a comma is missing.
	 */
	public static int ProtGetSysPro( int sn ) {		//for RBOX save Project
		int idx = ProtGetListIndex( sn );
		if( idx < 0 || idx >= m_msgSequel.size() ){
			return -1;
		}
		int rt = 0;
		int sta = 0;
		String recv_str = m_msgSequel.get( idx ).m_recv_msgs[0];	//SPA interface

		sta = recv_str.indexOf( "PRO" );
		if(sta >= 0){
			sta += 4;
			if(sta < recv_str.length())
			{
				recv_str = recv_str.substring(sta);
				sta = recv_str.indexOf( ',' );
				if(sta == -1)		//防止空数据
					return 0;
				if(sta > 0){
					mProName = recv_str.substring(0,sta);
					rt |= 0x01;
				}

				recv_str = recv_str.substring(sta+1);
				sta = recv_str.indexOf( ',' );
				if(sta == -1)		//防止空数据
					return rt;
				recv_str = recv_str.substring(sta+1);
				sta = recv_str.indexOf( ',' );
				if(sta == -1)		//防止空数据
					return rt;
				if(sta > 0){
					String pix_dis = recv_str.substring(0,sta);
					if (!"0.0".equals(pix_dis)) {
						mPixDis = pix_dis;
						rt |= 0x02;
					}
				}
				recv_str = recv_str.substring(sta+1);
				sta = recv_str.indexOf( ',' );		//最大亮度
				if(sta == -1)		//防止空数据
					return rt;
				if(sta > 0){
					String max_bri = recv_str.substring(0,sta);
					if (!"0".equals(max_bri)) {
						mMaxBri = max_bri;
						rt |= 0x08;
					}
				}
				recv_str = recv_str.substring(sta+1);
				sta = recv_str.indexOf( ',' );		//灰度
				if(sta == -1)		//防止空数据
					return rt;
				if(sta > 0){
					String gray_scale = recv_str.substring(0,sta);
					if (!"0".equals(gray_scale)) {
						mGrayScale = gray_scale;
						rt |= 0x10;
					}
				}

				recv_str = recv_str.substring(sta+1);
				sta = recv_str.indexOf( ',' );		//对比度
				if(sta == -1)		//防止空数据
					return rt;
				if(sta > 0){
					mContrast = recv_str.substring(0,sta);
					rt |= 0x20;
				}

				recv_str = recv_str.substring(sta+1);
				sta = recv_str.indexOf( ',' );		//箱宽
				if(sta == -1)		//防止空数据
					return rt;
				String box_w = null;
				if(sta > 0){
					box_w = recv_str.substring(0,sta);
				}
				recv_str = recv_str.substring(sta+1);
				sta = recv_str.indexOf( ',' );		//箱高
				if(sta == -1)		//防止空数据
					return rt;
				if(sta > 0){
					String box_h = recv_str.substring(0,sta);
					if (!"0".equals(box_w) && !"0".equals(box_h)) {
						mBoxSize = box_w +"x"+ recv_str.substring(0,sta);
						rt |= 0x04;
					}
				}
			}
		}

		return rt;
	}

	/**
	 * Types 2 and 3 read characters 6-7 of a reply; any other type reads characters 3-4 of an
	 * outgoing frame. For example, "+ACKZ:01..." gives 1. "FF" gives 0xFF, and a non-decimal ID
	 * gives -1.
	 */
	public static int ProtGetBoxID( String recv_str, int type ){
        String strID;
		int end = (type == 2 || type == 3) ? 8 : 5;
		if(recv_str.length() < end){
			return -1;
		}
		if(type==2){
			strID = recv_str.substring( 6,8 );
		} else if(type==3){
			strID = recv_str.substring( 6,8 );
		} else {
			strID = recv_str.substring( 3,5 );
		}

		if("FF".equals(strID)){
			return 0xff;
		}

		return StringToInt( strID , 10);		//10进制
	}
	
	/**
	 * The SN is the hex text between the last two commas. For example, "...,$,0003,49#" gives 3.
	 */
	public static int ProtGetMsgSN( String recv_str ){

		int idx_e = recv_str.lastIndexOf(",");
		if( idx_e <= 1 ) return -1;

		int idx_b = recv_str.lastIndexOf(",", idx_e -1) + 1;
		if( idx_b <= 1 ) return -1;
		
		return StringToInt(recv_str.substring(idx_b ,idx_e ), 16);
	}
	

	/**
	 * The expected checksum is the hex text between the last comma and the last '#'. A frame with
	 * no '#' passes without being checked.
	 */
	public static boolean ProtChkMsgCRC( String recv_str ){
		int idx_b = recv_str.lastIndexOf(",") + 1;
		int idx_e = recv_str.lastIndexOf("#");
		if(idx_e==-1)
		{
			return true;
		}
		try {
			String crc_str = recv_str.substring( idx_b, idx_e );
			if ( StringToInt( crc_str, 16 ) != ProtDataCRC( recv_str ) ) return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	//------------------------------------------------------------------------------------------------------------
	//message list

	public static int ProtGetListIndex( int sn ){
		for(int i = 0; i<m_msgSequel.size() ; i ++ ){
			if( m_msgSequel.get(i) != null ) {
				if( sn == m_msgSequel.get(i).m_currSN )
					return i;
			}
		}
		return -1;
	}

	// 序列中已有相同序号时替换该位置的消息，否则追加到末尾
	public int ProtAddMsgList(int sn){
		int idx = ProtGetListIndex( sn );
		if(idx == -1){
			m_msgSequel.add(this);		// 新建序列
		}else{
			m_msgSequel.set(idx,this);
		}
		// Returns the index found after the add or replace, so the caller gets the entry's actual
		// position.
		return ProtGetListIndex( sn );
	}
	
	public static boolean ProtRemoveMsgList(int sn){
		int idx = ProtGetListIndex( sn );
		if(idx == -1)
			return false;		//. 没找到需要移除的序列
		else
			m_msgSequel.remove(idx);
		return true;
	}
	
	public boolean ProtRemoveMsgList (){
		return ProtRemoveMsgList( m_currSN );
	}

	/**
	 * Returns false when the list was already empty.
	 */
	public static boolean ProtClearMsgList(){
		if(m_msgSequel.size() > 0){
			m_msgSequel.clear();
		}else {
			return false;
		}
		return true;
	}
	//------------------------------------------------------------------------------------------------------------
	public static int ProtDataCRC( String recv_str ) {
		int idx ;
		if(recv_str.contains("+ACK")||recv_str.contains("+DAT")){
			idx = 6;
		}else {
			idx = 3;
		}
		int idx_e = recv_str.lastIndexOf('#');
		String data_str;
		if( idx_e == recv_str.length() - 1 ) {
			data_str =  recv_str.substring(idx,idx_e - 2);
		} else {
			data_str = recv_str.substring(idx);
		}

		byte[] bytesArray = data_str.getBytes();//按照平台的默认编码转换为字节数组，有可能在转换前后产生不相等情况
		int sum = 0;

		for(int i = 0; i < bytesArray.length; i++) {
			sum += bytesArray[i];
		}

		int crc = sum % 256;

		if(crc <= 0 ){
			crc = (-sum) % 256;
		}

		return crc;
	}

	//string to int, 先按10进制解析，失败再按16进制
	public static int StringToInt(String string){
		// For example, "10" gives 10, not 16, and "1A" fails as decimal and gives 26.
		int c = StringToInt(string,10);
		return c == -1 ? StringToInt(string,16) : c;
	}


	//string to int with parameter radix
	public static int StringToInt(String string, int radix){
		// Returns -1 on failure, which cannot be told apart from a parsed "-1".
		int c = 0;
		try {
			c = Integer.parseInt(string, radix);
		} catch (NumberFormatException  e) {
			System.out.println(e);
			c = - 1;
		}
		return c;
	}

	private static void showTip( String str ) {
		// IS_DEBUG is a compile-time false, so these tips are not logged.
		if( IS_DEBUG ) LogUtils.i(TAG,str);
	}
}
