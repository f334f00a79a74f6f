/*
 * Tests MyMqttClient end to end against an embedded Moquette broker on a free local port, which is
 * started before and stopped after each test. Each client gets a Recorder listener that turns
 * callbacks into strings of the form "callback type id clientid info". Each test waits on a
 * Recorder for an expected prefix. Every client a test creates is kept in a list so tearDown can
 * disconnect it before the broker stops.
 */
package brateza;

import static org.junit.Assert.*;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.broker.config.MemoryConfig;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*通过内嵌的Moquette服务器测试MyMqttClient的每项功能*/
public class MyMqttClientTest {

	/*记录收到的回调，供测试等待*/
	static class Recorder implements MyMqttListener {
		/**
		 * Guarded by the Recorder's monitor: add appends under the lock, and await and events read
		 * under the same lock.
		 */
		private final List<String> events = new ArrayList<String>();

		private synchronized void add(String event){
			events.add(event);
			// Wakes any thread blocked in await so it can rescan the list for its prefix.
			notifyAll();
		}

		private void add(String name,MyMessage m){
			add(name + " " + m.getMessageType() + " " + m.getMessageId() + " " + m.getMessageClientId() + " " + m.getMessageInfo());
		}

		/*等待并取出以prefix开头的回调（最多20秒）*/
		synchronized String await(String prefix) throws InterruptedException{
			// The deadline is fixed once, so spurious wakeups or unrelated events do not extend
			// the total 20-second wait.
			long end = System.currentTimeMillis() + 20000;
			while(true){
				for(String e : events){
					if(e.startsWith(prefix)){
						// The matched event is removed, so two awaits with the same prefix need
						// two separate callbacks. Returning right after the remove stops the
						// iteration before the changed list is read again.
						events.remove(e);
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				// Fails with the current events once the deadline has passed; this also keeps wait
				// from being called with zero, which would wait with no timeout.
				assertTrue("no " + prefix + " in " + events,left > 0);
				wait(left);
			}
		}

		synchronized List<String> events(){
			// Returns a copy, so callers can read it without holding the lock while callbacks keep
			// adding.
			return new ArrayList<String>(events);
		}

		public void sendFailed(String info){ add("sendFailed " + info); }
		public void sendSuccess(String info){ add("sendSuccess " + info); }
		public void getChatMessage(MyMessage info){ add("getChatMessage",info); }
		public void getHeartMessage(MyMessage info){ add("getHeartMessage",info); }
		public void getBrocastMessage(MyMessage info){ add("getBrocastMessage",info); }
		public void getAnswer(MyMessage info){ add("getAnswer",info); }
		public void getWayBill(MyMessage info){ add("getWayBill",info); }
		public void getNotice(MyMessage info){ add("getNotice",info); }
		public void lostConnect(){ add("lostConnect"); }
		public void getConnect(){ add("getConnect"); }
	}

	private Server broker;
	private int port;
	private String url;
	private final List<MyMqttClient> clients = new ArrayList<MyMqttClient>();

	private static int freePort() throws Exception{
		// Binding port 0 lets the OS pick a free port. The socket is closed on return so the
		// broker can bind that port.
		try(ServerSocket s = new ServerSocket(0)){
			return s.getLocalPort();
		}
	}

	/**
	 * Uses the same port field each time, so after a restart clients find the broker at the URL
	 * they were created with.
	 */
	private void startBroker() throws Exception{
		Properties p = new Properties();
		p.setProperty("host","127.0.0.1");
		p.setProperty("port",String.valueOf(port));
		p.setProperty("persistence_enabled","false");
		p.setProperty("allow_anonymous","true");
		broker = new Server();
		broker.startServer(new MemoryConfig(p));
	}

	private MyMqttClient client(String clientid,Recorder r) throws Exception{
		// Does not wait for a connection; tests for the offline case use this directly and await
		// lostConnect instead.
		MyMqttClient c = new MyMqttClient(url,clientid,"host",r);
		clients.add(c);
		return c;
	}

	/*建立连接并等待getConnect*/
	private MyMqttClient connected(String clientid,Recorder r) throws Exception{
		MyMqttClient c = client(clientid,r);
		r.await("getConnect");
		return c;
	}

	@Before
	public void setUp() throws Exception{
		port = freePort();
		url = "tcp://127.0.0.1:" + port;
		startBroker();
	}

	@After
	public void tearDown(){
		for(MyMqttClient c : clients){
			// Also disconnects clients that never connected or that lost the broker.
			c.disConnect();
		}
		broker.stopServer();
	}

	@Test
	public void connect() throws Exception{
		Recorder r = new Recorder();
		assertTrue(connected("host",r).isConnect());

		Recorder none = new Recorder();
		// Points url at a freshly freed port where no broker listens, so driver1 cannot connect.
		url = "tcp://127.0.0.1:" + freePort();
		assertFalse(client("driver1",none).isConnect());
		assertEquals("lostConnect",none.await("lostConnect"));
	}

	@Test
	public void chatWayBillAndNoticeAreReceipted() throws Exception{
		Recorder h = new Recorder();
		Recorder d = new Recorder();
		MyMqttClient host = connected("host",h);
		connected("driver1",d);

		//不是JSON或缺少字段的消息不能断开任何客户端
		MqttClient raw = new MqttClient(url,"raw",new MemoryPersistence());
		raw.connect();
		raw.publish("mymqtt_all_users","not json".getBytes(),0,false);
		raw.publish("driver1","{\"TYPE\":\"chat\"}".getBytes(),0,false);
		raw.disconnect();

		String chat = host.sendChat("hello","driver1");
		String waybill = host.sendWayBill("dock A to B","driver1");
		String notice = host.sendNotice("dock B closed","driver1");

		// Expected strings follow Recorder's format, for example "getChatMessage" + " chat " + id
		// + " host " + "hello".
		assertEquals("getChatMessage chat " + chat + " host hello",d.await("getChatMessage"));
		assertEquals("getWayBill waybill " + waybill + " host dock A to B",d.await("getWayBill"));
		assertEquals("getNotice notice " + notice + " host dock B closed",d.await("getNotice"));
		for(String id : new String[]{chat,waybill,notice}){
			// The host must also get a sendSuccess for each id, which means the driver's receipt
			// came back.
			assertEquals("sendSuccess " + id,h.await("sendSuccess " + id));
		}
		assertFalse(h.events().contains("lostConnect"));
		assertFalse(d.events().contains("lostConnect"));
	}

	@Test
	public void sendToNobodyFailsAfterWaitTime() throws Exception{
		Recorder h = new Recorder();
		MyMqttClient host = connected("host",h);
		host.setWaitTime(1000);

		long start = System.currentTimeMillis();
		String id = host.sendChat("anyone?","nobody");
		// The text after "sendFailed " is parsed as JSON, so it must carry MESSAGEID and TO.
		JSONObject failed = new JSONObject(h.await("sendFailed ").substring("sendFailed ".length()));
		// The failure must not be reported before the 1000 ms wait time set above.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(id,failed.getString("MESSAGEID"));
		assertEquals("nobody",failed.getString("TO"));
		assertFalse(h.events().toString().contains("sendSuccess"));
	}

	@Test
	public void heartReachesServer() throws Exception{
		Recorder h = new Recorder();
		connected("host",h);
		MyMqttClient driver = connected("driver1",new Recorder());

		driver.sendHeart(new JSONObject().put("speed",12));
		String heart = h.await("getHeartMessage");
		assertTrue(heart,heart.startsWith("getHeartMessage heart "));
		// The id in the middle is not checked; only the type, the sender and the JSON body are.
		assertTrue(heart,heart.endsWith(" driver1 {\"speed\":12}"));
	}

	@Test
	public void brocastReachesAllAndIsRetained() throws Exception{
		final BlockingQueue<Boolean> retained = new LinkedBlockingQueue<Boolean>();
		// The interceptor records the retain flag of each publish on the broadcast topic as the
		// broker receives it.
		broker.addInterceptHandler(new AbstractInterceptHandler(){
			public String getID(){ return "brocast"; }
			public void onSessionLoopError(Throwable error){ }
			public void onPublish(InterceptPublishMessage msg){
				if(msg.getTopicName().equals("mymqtt_all_users")){
					retained.add(msg.isRetainFlag());
				}
			}
		});
		Recorder h = new Recorder();
		Recorder d = new Recorder();
		MyMqttClient host = connected("host",h);
		connected("driver1",d);

		host.sendBrocat("shift ends");
		// The sender also receives its own broadcast, so both recorders are awaited.
		assertTrue(h.await("getBrocastMessage brocast").endsWith(" host shift ends"));
		assertTrue(d.await("getBrocastMessage brocast").endsWith(" host shift ends"));
		//Moquette 0.17 discards retained QoS 0 messages (MQTT-3.3.1-7 allows it), so a client
		//connecting later gets nothing here: the retain flag is checked where the broker receives it
		assertEquals(Boolean.TRUE,retained.poll(20,TimeUnit.SECONDS));
	}

	@Test
	public void askDriverLocationGetsAnswer() throws Exception{
		Recorder h = new Recorder();
		MyMqttClient host = connected("host",h);
		MyMqttClient driver = connected("driver1",new Recorder());

		driver.setMyLocation(31.5,121.25);
		host.askDriverLocation("driver1");
		String answer = h.await("getAnswer answerask ");
		// The two spaces after answerask mean an empty message id: "answerask" + " " + "" + "
		// driver1".
		assertTrue(answer,answer.startsWith("getAnswer answerask  driver1 "));
		// The location JSON starts at the first brace in the event string.
		JSONObject location = new JSONObject(answer.substring(answer.indexOf('{')));
		// Delta 0 requires the coordinates set on the driver to arrive unchanged.
		assertEquals(31.5,location.getDouble("lat"),0);
		assertEquals(121.25,location.getDouble("lon"),0);
	}

	@Test
	public void reconnectsAndReceivesAfterBrokerRestart() throws Exception{
		Recorder h = new Recorder();
		Recorder d = new Recorder();
		MyMqttClient host = connected("host",h);
		connected("driver1",d);

		broker.stopServer();
		h.await("lostConnect");
		d.await("lostConnect");
		Recorder late = new Recorder();
		// driver2 is created while the broker is down, which checks that a client that never
		// connected also reconnects later.
		client("driver2",late);
		late.await("lostConnect");

		// Restarts on the same port; all three recorders must then see getConnect.
		startBroker();
		h.await("getConnect");
		d.await("getConnect");
		late.await("getConnect");
		assertTrue(host.isConnect());

		// Sends after the restart must still reach both drivers and be receipted.
		String toDriver = host.sendChat("back","driver1");
		String toLate = host.sendChat("welcome","driver2");
		assertEquals("getChatMessage chat " + toDriver + " host back",d.await("getChatMessage"));
		assertEquals("getChatMessage chat " + toLate + " host welcome",late.await("getChatMessage"));
		h.await("sendSuccess " + toDriver);
		h.await("sendSuccess " + toLate);
	}

	@Test
	public void disConnect() throws Exception{
		MyMqttClient host = connected("host",new Recorder());
		List<Thread> loops = new ArrayList<Thread>();
		//刚启动的线程可能尚未进入run，最多等5秒
		for(long end = System.currentTimeMillis() + 5000; loops.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)){
			for(Map.Entry<Thread,StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()){
				for(StackTraceElement e : t.getValue()){
					// The pattern matches only numbered anonymous classes of MyMqttClient, so only
					// threads currently running their code are collected.
					if(e.getClassName().matches("brateza\\.MyMqttClient\\$\\d+") && !loops.contains(t.getKey())){
						loops.add(t.getKey());
					}
				}
			}
		}
		// At least two such threads must be found before disConnect is called.
		assertTrue(loops.toString(),loops.size() >= 2);
		assertTrue(host.disConnect());
		assertFalse(host.isConnect());
		//重连与回执线程随之结束
		for(Thread t : loops){
			// Each thread gets up to 5 seconds to finish before the liveness check.
			t.join(5000);
			assertFalse(t.getName(),t.isAlive());
		}
	}
}
