/*
 * Wraps a Paho MQTT client for a JSON message protocol. Each client listens on a shared all-users
 * topic and on a topic named after its own client ID, so sending to a peer means publishing to
 * that peer's ID. The constructor connects, subscribes and starts two background threads: one
 * retries the connection every five seconds, and the other checks every second whether tracked
 * chat, notice and waybill messages got a return receipt in time. Pending messages live in
 * chatList until a receipt in messageArrived or the timeout thread removes them and tells the
 * listener. Incoming messages are dispatched by their TYPE field.
 */
package brateza;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/*用于MQTT服务*/

public class MyMqttClient {
	
	private MqttClient client;
	/**
	 * Every topic subscribed so far, kept without duplicates so that a reconnect can subscribe to
	 * the whole set again.
	 */
	private ArrayList<String> topicAll;

	/**
	 * Pending sends awaiting a receipt, stored as JSON strings; the copy-on-write list lets the
	 * callback thread and the timeout thread remove entries while the other iterates its own
	 * snapshot.
	 */
	private CopyOnWriteArrayList<String> chatList = new CopyOnWriteArrayList<String>(); 
	private MyMqttListener listener;
	private String clientid;
	private String serverid;
	private String serverurl;
	
	/**
	 * Maximum age in milliseconds of a pending message before it is reported as failed; ages are
	 * whole seconds, so the default 2000 fails a message once it is three seconds old.
	 */
	private Long waiteTime = 2000L;
	
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Coordinates sent back by answer to an ask request; they stay 0,0 until setMyLocation is
	 * called.
	 */
	private double myLat = 0;
	private double myLon = 0;
	private Thread reConnectThread;
	private Thread timeoutThread;
	
private MqttConnectOptions options;

	/*构造函数，包括连接
	 * String serverurl:服务器地址
	 * String clientid:客户端地址
	 * String serverid:服务器上的客户端地址（主机）
	 * MyMqttListener listener:消息与连接状态的监听
	 */
	public MyMqttClient(String serverurl,String clientid,String serverid,MyMqttListener listener){
		
		this.serverurl = serverurl;
		this.clientid = clientid;
		this.serverid = serverid;
		this.listener = listener;
		try{
		topicAll = new ArrayList<String>();
		// mqtt服务器的地址和端口号
		client = new MqttClient(this.serverurl, this.clientid,
				new MemoryPersistence());
		options = new MqttConnectOptions();
		// With a clean session the broker forgets subscriptions when the connection drops, which
		// is why reConnect subscribes again.
		options.setCleanSession(true);
		// mqtt的连接设置
		// 设置连接的用户名
		options.setUserName("system");
		// 设置连接的密码
		options.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
		// 设置超时时间 单位为秒
		options.setConnectionTimeout(10);
		// 设置会话心跳时间 单位为秒
		options.setKeepAliveInterval(20);
		// 设置回调
		client.setCallback(new PushCallback());
		// 建立连接
		client.connect(options);
		
		// 订阅全体用户主题和本用户主题
		String topics[] = {"mymqtt_all_users",clientid};
				addReceiveTopic(topics);
		}catch(MqttException e){
			e.printStackTrace();
		}
		// A failed connect above is only printed, so the listener gets lostConnect here and the
		// reconnect thread keeps retrying.
		if(isConnect()){
			listener.getConnect();
			
		}else{
			listener.lostConnect();
		}
		
		
		// Every five seconds, attempts a reconnect if the link is down; an interrupt from
		// disConnect ends the loop.
		reConnectThread = new Thread(new Runnable(){

			@Override
			public void run() {
				while(true){
					try {
						Thread.sleep(5000);
						System.out.println("mqtt_t1");
					} catch (InterruptedException e) {
						return;
					}
					reConnect();
				}
				
			}
			
		});
		reConnectThread.start();
		
		// Once a second, scans pending messages and measures each one's age from its TIME field.
		timeoutThread = new Thread(new Runnable(){
			@Override
			public void run(){
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				while(true){
					try {
						Thread.sleep(1000);
						System.out.println("mqtt_t2");
					}catch (InterruptedException e) {
						return;
					}
					if(chatList.size() > 0 ){
						for(String chat : chatList){
							try {
								// An entry that fails to parse is only printed and stays in the
								// list, so it is checked again on the next pass.
								JSONObject value = new JSONObject(chat);
								String time = value.getString("TIME");
								Date date = new Date();
								
								Date date1 = df.parse(time);
								//计算发送至今的时间差（毫秒）
								long bet = millisBetween(date1,date);
								//若时间超过设置的超时时间，就从数组里删除
								if( bet > waiteTime){
									// Example: a message stamped 10:00:00 and checked at 10:00:02
									// is 2000 ms old, which is not over the default 2000, so it
									// stays; at 10:00:03 it is 3000 ms old and is removed and
									// reported with its whole JSON.
									chatList.remove(chat);
									listener.sendFailed(value.toString());
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		timeoutThread.start();
		

	}
	/*设置超时时间，单位毫秒*/
	public void setWaitTime(long l){
		this.waiteTime = l;
	}
	
	/*断线时重新连接*/
	private void reConnect(){
		
		// Does nothing while connected; otherwise makes one connect attempt, and a failure is only
		// printed so the next tick of the reconnect thread tries again.
		if(!client.isConnected()){
			try {
				client.connect(options);
			} catch (MqttSecurityException e1) {
				e1.printStackTrace();
			} catch (MqttException e1) {
				e1.printStackTrace();
			}
			if(client.isConnected()){
				// 重新订阅全体用户主题和本用户主题
				addReceiveTopic(new String[]{"mymqtt_all_users",clientid});
				listener.getConnect();
			}
		}
	}
	
	/*断开连接，返回状态*/
	public boolean disConnect(){
		
		try {
			// Interrupting the sleeping threads makes each return from its loop; the result is
			// true when the client reports no connection afterwards.
			reConnectThread.interrupt();
			timeoutThread.interrupt();
			client.disconnect();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		return !client.isConnected();
	}
	
	public boolean isConnect(){
		return client.isConnected();
	}
	
	/*mqtt回调方法*/
	class PushCallback implements MqttCallback{
		
		public void connectionLost(Throwable cause) {
			// Only notifies the listener; reconnecting is left to the reconnect thread.
			listener.lostConnect();
			
		}

		public void deliveryComplete(IMqttDeliveryToken token) {
			
		}

		public void messageArrived(String topic, MqttMessage mqttMessage)
				throws Exception {
			
			
			// Payload is decoded with the platform default charset, matching the getBytes call in
			// publish.
			String message = new String(mqttMessage.getPayload());
			try{
			JSONObject json = new JSONObject(message);
			
			// A receipt for one of our sends: MESSAGE holds the acknowledged ID, and each pending
			// entry whose MESSAGEID matches it is removed and reported through sendSuccess.
			if(json.getString("TYPE").equals("return")){
				for(String chat : chatList){
					JSONObject json_remove = new JSONObject(chat);
					if(json_remove.getString("MESSAGEID").equals(json.getString("MESSAGE"))){
						chatList.remove(chat);
						listener.sendSuccess(json.getString("MESSAGE"));
					}
				}
			}else if(json.getString("TYPE").equals("chat")){
				
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageId(json.getString("MESSAGEID"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageType("chat");
				me.setMessageClientId(json.getString("FROM"));
				// Chat, waybill and notice messages are acknowledged to the sender's own topic
				// before the listener sees them; heart and brocast messages get no receipt.
				sendReturn(json.getString("MESSAGEID"),json.getString("FROM"));
				listener.getChatMessage(me);
			}else if(json.getString("TYPE").equals("waybill")){
				
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageId(json.getString("MESSAGEID"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageType("waybill");
				me.setMessageClientId(json.getString("FROM"));
				sendReturn(json.getString("MESSAGEID"),json.getString("FROM"));
				listener.getWayBill(me);
			}else if(json.getString("TYPE").equals("notice")){
				
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageId(json.getString("MESSAGEID"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageClientId(json.getString("FROM"));
				me.setMessageType("notice");
				sendReturn(json.getString("MESSAGEID"),json.getString("FROM"));
				listener.getNotice(me);
			}else if(json.getString("TYPE").equals("heart")){
				
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageId(json.getString("MESSAGEID"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageClientId(json.getString("FROM"));
				me.setMessageType("heart");
				listener.getHeartMessage(me);
			}else if(json.getString("TYPE").equals("brocast")){
				
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageId(json.getString("MESSAGEID"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageClientId(json.getString("FROM"));
				me.setMessageType("brocast");
				listener.getBrocastMessage(me);
			}else if(json.getString("TYPE").equals("ask")){
				
				// A location request carries no ID, and the reply goes straight to the asker's
				// topic.
				answer(json.getString("FROM"));
			}else if(json.getString("TYPE").equals("answerask")){
				
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				// Answers carry no MESSAGEID, so the message ID stays empty.
				me.setMessageTime(json.getString("TIME"));
				me.setMessageClientId(json.getString("FROM"));
				me.setMessageType("answerask");
				listener.getAnswer(me);
			}
			}catch(JSONException e){
				// A missing field or a non-JSON payload is only printed; a TYPE that matches no
				// branch is ignored.
				e.printStackTrace();
			}
			
			

		}

	}

	/*订阅主题*/
	private void addReceiveTopic(String[] topic){
		
		// Merges the new topics into topicAll, then subscribes to the whole list at QoS 0.
		// Example: with all-users and c1 already held, passing c1 and c2 adds only c2 and
		// subscribes to all three.
		for(int i = 0; i < topic.length;i ++){
			if(!topicAll.contains(topic[i])){    //订阅不重复
				topicAll.add(topic[i]);
			}
		}
		
		int Qos[] = new int[topicAll.size()];
		topic = new String[topicAll.size()];
		for(int x = 0; x < topicAll.size() ; x ++){
			Qos[x] = 0;
			topic[x] = topicAll.get(x);
		}
		try {
			client.subscribe(topic,Qos);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	/*mqtt发布信息*/
	private void publish(String str,boolean retained,String topic){
		
		try {
			MqttMessage message = new MqttMessage();
			// Delivery is fire-and-forget at QoS 0; for chat, notice and waybill, confirmation
			// comes from the return receipt instead.
			message.setQos(0);
			message.setPayload(str.getBytes());
			message.setRetained(retained);
			MqttTopic mqttTopic = client.getTopic(topic);
			mqttTopic.publish(message);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	

	
	/*发送聊天消息，包括成功与否反馈*/
	public String sendChat(String str,String toWho){
		
		JSONObject json = new JSONObject();
		String messageid = get24UUID();
		Date date = new Date();
		
		try {
			json.put("TYPE", "chat");
			json.put("MESSAGE", str);
			json.put("MESSAGEID", messageid);
			json.put("TIME", df.format(date));
			json.put("FROM", this.clientid);
			json.put("TO",toWho);
			// The message is tracked before it is published so that a receipt arriving quickly
			// finds its entry; the returned ID is the value sendSuccess later reports.
			chatList.add(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(),false,toWho);
		
		
		return messageid;
	}
	
	/*发送通知*/
	public String sendNotice(String str,String toWho){
		JSONObject json = new JSONObject();
		String messageid = get24UUID();
		Date date = new Date();
		
		try {
			json.put("TYPE", "notice");
			json.put("MESSAGE", str);
			json.put("MESSAGEID", messageid);
			json.put("TIME", df.format(date));
			json.put("FROM", this.clientid);
			json.put("TO",toWho);
			// Tracked like a chat, so its outcome is reported through sendSuccess or sendFailed.
			chatList.add(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(),false,toWho);
		
		return messageid;
	}
	
	
	/*发送运单*/
	public String sendWayBill(String str,String toWho){
		JSONObject json = new JSONObject();
		String messageid = get24UUID();
		Date date = new Date();
		
		try {
			json.put("TYPE", "waybill");
			json.put("MESSAGE", str);
			json.put("MESSAGEID", messageid);
			json.put("TIME", df.format(date));
			json.put("FROM", this.clientid);
			json.put("TO",toWho);
			chatList.add(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(),false,toWho);
		
		return messageid;
	}
	
	/*发送心跳*/
	public void sendHeart(JSONObject json_heart){
		JSONObject json = new JSONObject();
		String messageid = get24UUID();
		Date date = new Date();
		
		try {
			json.put("TYPE", "heart");
			// The caller's JSON travels as a string inside MESSAGE; heartbeats go to the server
			// ID's topic and are not tracked for receipts.
			json.put("MESSAGE", json_heart.toString());
			json.put("MESSAGEID", messageid);
			json.put("TIME", df.format(date));
			json.put("FROM", this.clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(),false,this.serverid);
	}
	
	/*设置本地坐标*/
	public void setMyLocation(double myLat,double myLon){
		this.myLat = myLat;
		this.myLon = myLon;
	}
	
	/*向指定客户端请求其当前坐标*/
	public void askDriverLocation(String toWho){
		JSONObject json = new JSONObject();
		Date date = new Date();
		
		try {
			json.put("TYPE", "ask");
			// Has no MESSAGEID and no tracking; the reply arrives as answerask through getAnswer.
			json.put("MESSAGE", "");
			json.put("TIME", df.format(date));
			json.put("FROM", this.clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(),false,toWho);
	}
	
	/*回答坐标请求，返回本地坐标*/
	private void answer(String topic){
		JSONObject json = new JSONObject();
		JSONObject json_location = new JSONObject();
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			
			// Coordinates are nested as a JSON string inside MESSAGE.
			json_location.put("lat", this.myLat);
			json_location.put("lon", this.myLon);
			
			json.put("TYPE", "answerask");
			json.put("MESSAGE", json_location.toString());
			json.put("TIME", df.format(date));
			json.put("FROM", this.clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(),false,topic);
	}
	
	
	/*发布广播*/
	public void sendBrocat(String str){
		
		JSONObject json = new JSONObject();
		String messageid = get24UUID();
		Date date = new Date();
		
		try {
			json.put("TYPE", "brocast");
			json.put("MESSAGE", str);
			json.put("MESSAGEID", messageid);
			json.put("TIME", df.format(date));
			json.put("FROM", this.clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Retained, so the broker keeps this last broadcast and delivers it to clients that
		// subscribe later.
		publish(json.toString(),true,"mymqtt_all_users");
	}
	
	
	/*获得一个唯一的MESSAGEID*/
	private static String get24UUID(){
		
		UUID id = UUID.randomUUID();
		String[] idd = id.toString().split("-");
		// UUID text has groups of 8, 4, 4, 4 and 12 hex digits; joining the first, second and
		// fifth gives 24 characters.
		return idd[0]+idd[1]+idd[4];
	}
	
	/*用于计算时间差（毫秒）*/
	private static long millisBetween(Date smdate,Date bdate){
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Round-tripping through the formatter drops milliseconds, so the result is a multiple
			// of 1000: 10:00:00.900 to 10:00:01.100 gives 1000.
			smdate=sdf.parse(sdf.format(smdate));
			bdate=sdf.parse(sdf.format(bdate));
		} catch (ParseException e) {    
			e.printStackTrace();
		} 
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);
		long time1 = cal.getTimeInMillis();
		cal.setTime(bdate);
		long time2 = cal.getTimeInMillis();
		return time2-time1;
	}
	
	

	/*向发送方回执已收到的消息ID*/
	private void sendReturn(String str,String toWho){
		
		JSONObject json = new JSONObject();
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			// MESSAGE carries the ID being acknowledged, which the sender matches against
			// MESSAGEID in its pending list.
			json.put("TYPE", "return");
			json.put("MESSAGE", str);
			json.put("TIME", df.format(date));
			json.put("FROM", this.clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(),false,toWho);
		
	}
	
}
