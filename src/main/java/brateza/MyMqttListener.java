/*
 * Callbacks through which MyMqttClient reports connection changes, each received message kind, and
 * delivery outcomes; sendFailed gets the whole pending JSON, while sendSuccess gets only the
 * message ID.
 */
package brateza;

public interface MyMqttListener {  //主机监听
	
	public void sendFailed(String info);
	public void sendSuccess(String info);
	public void getChatMessage(MyMessage info);     //聊天
	public void getHeartMessage(MyMessage info);    //心跳
	public void getBrocastMessage(MyMessage info);  //广播
	public void getAnswer(MyMessage info);         //坐标应答
	public void getWayBill(MyMessage info);   	   //运单
	public void getNotice(MyMessage info);         //通知
	public void lostConnect();                    //掉线
	public void getConnect();       //连接成功
	
}
