// Stand-in for the P2P network library's session info (st_PPCS_Session), handed to PPCS_Check;
// the app reads none of its fields, so it holds none.
package com.p2p.pppp_api;

public class st_PPCS_Session {
}
