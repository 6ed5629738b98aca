/*
 * Wraps one shared Paho MQTT Android client for the messenger. The constructor installs a callback
 * and starts connecting at once, with automatic reconnect, a persistent session and a TLS socket
 * factory. When a user id is known, it also sets the id as username and a last-will message that
 * announces the user offline. Every completed connection notifies each ConnectionListener.
 * Messages on subscribed topics are decoded to strings and passed to each MessageListener, and
 * call invites are also handled here while MessengerActivity is not active. closeConnection
 * disconnects and clears the singleton, so the next getInstance builds a new client.
 */
package com.elrato.messenger;

import android.content.Context;

import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.TlsSocketFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerManager extends MqttAndroidClient {
	
	/**
	 * getInstance fills this field and closeConnection clears it. subscribeTopic and
	 * unsubscribeTopic return early while it is null.
	 */
	public static MessengerManager instance;
	public boolean connectionPending = false;
	/**
	 * messageListeners holds MessageListener and connectionListeners holds ConnectionListener.
	 * Both are iterated from MQTT callbacks while screens add and remove listeners, so each
	 * iteration runs over a snapshot.
	 */
	public List<MessageListener> messageListeners = new CopyOnWriteArrayList<>();
	public List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
	
	public MessengerManager(final Context context) {
		// Each client gets a freshly generated client id, so a client built after closeConnection
		// connects under a different id.
		super(context, MessengerDatabaseUtils.getMQTTServerUrl(), MqttClient.generateClientId());
		setCallback(new MqttCallbackExtended() {
			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				// Runs after the first connect and after each automatic reconnect, and listeners
				// usually resubscribe from onConnecting. The user is marked online again only when
				// reconnect is true.
				if (getConnectionListeners(MessengerManager.this) != null && getConnectionListeners(MessengerManager.this).size() > 0) {
					for (ConnectionListener listener : getConnectionListeners(MessengerManager.this)) {
						listener.onConnecting();
					}
				}
				if (reconnect) {
					MessengerDatabaseUtils.getInstance().setUserOnline(context);
				}
				Logcat.d(MessengerManager.class, "connectionComplete: " + serverURI);
			}
			
			@Override
			public void connectionLost(Throwable cause) {
				Logcat.d(MessengerManager.class, "connectionLost: " + String.valueOf(cause));
			}
			
			@Override
			public void messageArrived(String topic, MqttMessage message) {
			}
			
			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		connectToBroker();
	}
	
	/**
	 * Being synchronized, two threads calling at once cannot build two clients.
	 */
	public synchronized static MessengerManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessengerManager(context);
		}
		return instance;
	}
	
	public static List<ConnectionListener> getConnectionListeners(MessengerManager manager) {
		return manager.connectionListeners;
	}
	
	public static List<MessageListener> getMessageListeners(MessengerManager manager) {
		return manager.messageListeners;
	}
	
	public void connectToBroker() {
		try {
			MqttConnectOptions options = new MqttConnectOptions();
			// Automatic reconnect with cleanSession false keeps the broker session and its
			// subscriptions across drops. Up to 1000 messages may be in flight at once.
			options.setAutomaticReconnect(true);
			options.setCleanSession(false);
			options.setMaxInflight(1000);
			String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
			if (currentUserId != null && !currentUserId.isEmpty()) {
				options.setUserName(currentUserId);
				JSONObject body = new JSONObject();
				body.put("userId", currentUserId);
				// The broker publishes this will to server/users/offline, at QoS 0 and not
				// retained, if the client drops without a normal disconnect. Its body is a JSON
				// object such as {"userId": "<id>"}.
				options.setWill("server/users/offline", body.toString().getBytes(), 0, false);
			}
			options.setSocketFactory(new TlsSocketFactory());
			connect(options, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Logcat.d(MessengerManager.class, "onSuccess: " + String.valueOf(asyncActionToken));
					MessengerDatabaseUtils sharedDb = MessengerDatabaseUtils.getInstance();
					// connectComplete also notifies the listeners, and they may subscribe the same
					// topic again.
					subscribeTopic("users/" + sharedDb.getCurrentUserId() + "/call/invite");
					String currentUserId = sharedDb.getCurrentUserId();
					Logcat.d(MessengerManager.class, "Current User ID: " + currentUserId);
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					Logcat.d(MessengerManager.class, "onFailure: " + String.valueOf(exception));
				}
			});
			
		} catch (Exception e) {
			// Exceptions are only printed, so the constructor and getInstance still return an
			// instance.
			e.printStackTrace();
		}
	}
	
	public void addMessageListener(MessageListener listener) {
		messageListeners.add(listener);
	}
	
	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}
	
	/**
	 * Returns without subscribing while the singleton is missing or not connected, so later
	 * subscription depends on connect's onSuccess and on connectComplete listeners. Subscribes at
	 * QoS 0.
	 */
	public void subscribeTopic(String topicName) {
		try {
			if (instance == null || !instance.isConnected()) {
				return;
			}
			subscribe(topicName, 0, new IMqttMessageListener() {
				@Override
				public void messageArrived(String topic, MqttMessage message) throws JSONException {
					String msgBody = null;
					// The payload is decoded with the platform default charset. A null message or
					// payload leaves msgBody null, and then nothing is forwarded or handled.
					if (message != null && message.getPayload() != null) {
						msgBody = new String(message.getPayload());
					}
					if (getMessageListeners(MessengerManager.this) != null && getMessageListeners(MessengerManager.this).size() > 0 && msgBody != null) {
						for (MessageListener listener : getMessageListeners(MessengerManager.this)) {
							listener.onMessageArrived(topic, msgBody);
						}
					}
					// Incoming calls are handled here while the messenger screen is not active
					if ((msgBody != null) && !MessengerActivity.IS_MESSENGER_ACTIVE) {
						MessengerDatabaseUtils sharedDb = MessengerDatabaseUtils.getInstance();
						// Only the current user's call-invite topic passes this check.
						if (!topic.equals("users/" + sharedDb.getCurrentUserId() + "/chats/messages")
								&& topic.equals("users/" + sharedDb.getCurrentUserId() + "/call/invite")) {
							handleCallInvite(new JSONObject(msgBody));
						}
					}
					Logcat.d(MessengerManager.class, "subscribe!  messageArrived, topic: " + topic + ", message: " + String.valueOf(message));
				}
			});
		} catch (Exception ex) {
			System.err.println("Exception subscribing");
			ex.printStackTrace();
		}
	}
	
	public void publishMessage(String topic, JSONObject body) {
		try {
			Logcat.d(MessengerManager.class, "topic: " + topic + ", parameter: " + String.valueOf(body));
			// body must be non-null. Any failure, a null body included, is printed and swallowed.
			publish(topic, new MqttMessage(body.toString().getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void notifyChatMuteUnmute(JSONObject jsonObject) {
		// Delivers a mute change only to local listeners, under the topic name chat_mute_unmute,
		// without going through the broker. A null object is ignored.
		if (messageListeners != null && messageListeners.size() > 0 && jsonObject != null) {
			for (MessageListener listener : messageListeners) {
				listener.onMessageArrived("chat_mute_unmute", jsonObject.toString());
			}
		}
	}
	
	public void closeConnection() {
		try {
			disconnect();
			// instance is cleared only if disconnect does not throw. If it throws, the old client
			// stays the singleton.
			instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeMessageListener(MessageListener listener) {
		messageListeners.remove(listener);
	}
	
	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}
	
	public void unsubscribeTopic(String topicName) {
		try {
			if (instance == null || !instance.isConnected()) {
				return;
			}
			unsubscribe(topicName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void handleCallInvite(JSONObject callInvite) {
		// optString returns an empty string for absent keys, so an invite missing fields still
		// opens the incoming call screen with those fields blank.
		CustomerModel caller = new CustomerModel();
		caller.setId(callInvite.optString("userId"));
		caller.setDisplayName(callInvite.optString("displayName"));
		caller.setProfileImageUrl(callInvite.optString("profileImageUrl"));
		MessengerDatabaseUtils.getInstance().startIncomingCallActivity(callInvite.optString("callId"), callInvite.optString("type"), caller);
	}
}
