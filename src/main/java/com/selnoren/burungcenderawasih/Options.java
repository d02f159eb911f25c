package com.selnoren.burungcenderawasih;

/** The app's options, one per process, made at start. */
final class Options {
	static final class Holder {
		static final Options INSTANCE = new Options();
	}

	private Options() {
	}
}
