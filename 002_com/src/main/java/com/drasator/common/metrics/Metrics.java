package com.drasator.common.metrics;

/**
 * <p>Conventions for the server's metrics.</p>
 */
public final class Metrics {
	private Metrics() {
		throw new AssertionError();
	}

	/**
	 * <p>Metric names: the metrics of a database are named {@code databases.<db>.<metric>}.</p>
	 */
	public static final class Naming {
		private Naming() {
			throw new AssertionError();
		}

		/**
		 * The trailing dot keeps names like databasesFoo out; a null name throws.
		 */
		public static boolean isDatabaseMetric(final String theName) {
			return theName.startsWith("databases.");
		}
	}
}
