package com.selnoren.burungcenderawasih;

/** How the player gets its audio. */
enum PlayerType {
	STREAM
}
