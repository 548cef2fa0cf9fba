// Stand-in for Fabric API's PacketSender: handed to receivers, which the mod never answers through.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
