/*
 * Declares the contract between an application portal and the MQTT connector: sending messages to
 * a cell, receiving parsed, sync, raw or bridged messages, reporting the node name, and completing
 * a connection.
 */
package pelvono.portal;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import pelvono.sm.SystemMessage;

public interface PelvonoAppPortalInterface {

	public abstract boolean sendSmToCell(SystemMessage sm);;
	public abstract SystemMessage sendSyncSmToCell(SystemMessage sm, String cName);;

	public abstract void receiveMessageFromCell(SystemMessage sm);
	public abstract void receiveSyncMessageFromCell(SystemMessage sysMsg, String syncId);
	public abstract void receiveRawMessageFromCell(MqttMessage message, String topic);
	public abstract void receiveBridgeMessageFromCell(MqttMessage message, String topic);

	public abstract String getNodeName();
	/**
	 * The connector calls this once its broker connection is usable, which for non-admin,
	 * non-monitor nodes means after the cellinfo reply arrives.
	 */
	public abstract void finishConnection(PelvonoMqttConnector connector);

}
