/*
 * Runs a host client and a driver client against one MQTT broker and prints every listener
 * callback, labelled with the client that received it. Both clients pass "host" as the third
 * constructor argument. The driver sets a location and sends a heartbeat. The host then sends a
 * chat, a waybill and a notice to driver1, asks for its location, broadcasts, and chats to an id
 * no client uses. The main thread sleeps so receipts and timeouts can arrive, then disconnects
 * both clients.
 */
package brateza;

import org.json.JSONObject;

/*示例：一个主机和一个司机通过MQTT服务器通信
 * 参数一：服务器地址（默认 tcp://localhost:1883）
 */
public class Example {

	/*打印每个回调，带上客户端名称*/
	static MyMqttListener printer(final String name){
		// The listener captures name, so each printed line shows which client got the callback;
		// one printer is built per client.
		return new MyMqttListener(){
			void print(String what,MyMessage info){
				System.out.println(name + " " + what + ": " + info.getMessageType() + " " + info.getMessageInfo() + " from " + info.getMessageClientId());
			}
			public void sendFailed(String info){ System.out.println(name + " sendFailed: " + info); }
			public void sendSuccess(String info){ System.out.println(name + " sendSuccess: " + info); }
			public void getChatMessage(MyMessage info){ print("getChatMessage",info); }
			public void getHeartMessage(MyMessage info){ print("getHeartMessage",info); }
			public void getBrocastMessage(MyMessage info){ print("getBrocastMessage",info); }
			public void getAnswer(MyMessage info){ print("getAnswer",info); }
			public void getWayBill(MyMessage info){ print("getWayBill",info); }
			public void getNotice(MyMessage info){ print("getNotice",info); }
			public void lostConnect(){ System.out.println(name + " lostConnect"); }
			public void getConnect(){ System.out.println(name + " getConnect"); }
		};
	}

	public static void main(String[] args) throws Exception{
		// The first argument overrides the broker URL; with no arguments a broker on the local
		// default MQTT port is assumed.
		String url = args.length > 0 ? args[0] : "tcp://localhost:1883";
		MyMqttClient host = new MyMqttClient(url,"host","host",printer("host"));
		// The driver also passes "host" as the third argument, the same value the host itself
		// uses.
		MyMqttClient driver = new MyMqttClient(url,"driver1","host",printer("driver1"));

		driver.setMyLocation(31.23,121.47);
		JSONObject heart = new JSONObject();
		heart.put("speed",12);
		heart.put("state","busy");
		driver.sendHeart(heart);

		// The send methods return a message id; printing it lets a later sendSuccess or sendFailed
		// line be matched to this send.
		System.out.println("host sendChat id: " + host.sendChat("hello driver1","driver1"));
		System.out.println("host sendWayBill id: " + host.sendWayBill("waybill 42: dock A to dock B","driver1"));
		System.out.println("host sendNotice id: " + host.sendNotice("dock B is closed at 18:00","driver1"));
		host.askDriverLocation("driver1");
		host.sendBrocat("all drivers: shift ends at 20:00");
		// No client is connected as "nobody", so this send is expected to end in sendFailed after
		// the wait time; the test file checks the same case.
		System.out.println("host sendChat id (nobody): " + host.sendChat("anyone there?","nobody"));

		//等待回执和超时（默认2000毫秒，每秒检查一次）
		Thread.sleep(5000);
		// Prints the boolean that disConnect returns for each client.
		System.out.println("driver1 disConnect: " + driver.disConnect());
		System.out.println("host disConnect: " + host.disConnect());
	}
}
