// Stand-in for the P2P network library's session info (st_PPCS_Session), filled by PPCS_Check.
package com.p2p.pppp_api;

public class st_PPCS_Session {
	public String DID;
	public String RemoteAddr;
}
