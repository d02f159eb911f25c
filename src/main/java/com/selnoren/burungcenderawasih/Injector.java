package com.selnoren.burungcenderawasih;

/** The app's injector, one per process, made at start. */
final class Injector {
	static final class Holder {
		static final Injector INSTANCE = new Injector();
	}

	private Injector() {
	}
}
