/*
 * UDP contract covering lifecycle, socket creation per group and port, and sending.
 */
package com.norvevik.mobileaccesscore;

interface ITitaniumUdpService {

  void start();

  void stopUdpClient();

  void createSocket(String group, int port);

  void send(String group, byte[] receivedPacket);

  void close();

}
