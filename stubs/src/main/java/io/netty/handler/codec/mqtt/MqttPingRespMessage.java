// Stand-in for the PINGRESP message type the code expects and no Netty release has.
package io.netty.handler.codec.mqtt;

public final class MqttPingRespMessage extends MqttMessage {

	public MqttPingRespMessage(MqttFixedHeader fixedHeader) {
		super(fixedHeader);
	}
}
