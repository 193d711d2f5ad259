/*
 * Starts the stand-in servers of this folder on loopback ports for a manual
 * run: HTTP echo, DPS and TNS, on the ports that conf/connectors.xml names
 * (arguments: http dps tns, default 18081 18082 18083).
 */
package com.dordavan.esti.stubs;

public class StandIns
{
	public static void main(String[] args) throws Exception
	{
		int http = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		int dps = args.length > 1 ? Integer.parseInt(args[1]) : 18082;
		int tns = args.length > 2 ? Integer.parseInt(args[2]) : 18083;
		HttpEchoServer.start(http);
		DPSServer.start(dps);
		TNSServer.start(tns);
		System.out.println("Stand-ins on 127.0.0.1: HTTP " + http + ", DPS " + dps + ", TNS " + tns);
		Thread.currentThread().join();
	}
}
