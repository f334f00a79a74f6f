/*
 * Holds one received message as plain strings: its text, ID, type, sent time and sender ID.
 * MyMqttClient fills it from incoming JSON and hands it to the listener callbacks. Every field
 * starts as an empty string, so a field that is never set, such as the ID of an answerask reply,
 * reads as empty rather than null.
 */
package brateza;

/*包含不同消息的类型，时间，信息，消息的唯一ID和客户端ID*/
public class MyMessage{
	private String messageInfo = "";
	private String messageId = "";
	private String messageType = "";
	private String messageTime = "";
	private String messageClientId = "";
	
	public void setMessageInfo(String messageInfo){
		this.messageInfo = messageInfo;
	}
	
	public String getMessageInfo(){
		return this.messageInfo;
	}
	
	public void setMessageId(String messageId){
		this.messageId = messageId;
	}
	
	public String getMessageId(){
		return this.messageId;
	}
	
	public void setMessageType(String messageType){
		this.messageType = messageType;
	}
	
	public String getMessageType(){
		return this.messageType;
	}
	
	public void setMessageTime(String messageTime){
		this.messageTime = messageTime;
	}
	
	public String getMessageTime(){
		return this.messageTime;
	}
	
	public void setMessageClientId(String messageFrom){
		this.messageClientId = messageFrom;
	}
	
	public String getMessageClientId(){
		return this.messageClientId;
	}
}
