/*
 * Holds an immutable pair of network state and subtype strings, built through a nested builder
 * that takes the state up front and the subtype as an option. Equality, hashing and the string
 * form all use both fields, so two instances with the same strings, or both null, compare equal.
 */
package io.valvadex.android.agent.instrumentation.network;

import java.util.Objects;

public final class CurrentNetwork {
	public static final String NO_NETWORK_AVAILABLE = "NO_NETWORK_AVAILABLE";
	public static final String CONNECTED_WIFI = "CONNECTED_WIFI";
	public static final String CONNECTED_CELLULAR = "CONNECTED_CELLULAR";
	public static final String CONNECTED_OTHER = "CONNECTED_OTHER";

	/**
	 * The builder copies whatever string it is given, so values other than the listed constants
	 * are kept as they are.
	 */
	private final String state;    // "NO_NETWORK_AVAILABLE", "CONNECTED_WIFI", "CONNECTED_CELLULAR", "CONNECTED_OTHER"
	private final String subType;

	private CurrentNetwork(Builder builder) {
		this.state = builder.state;
		this.subType = builder.subType;
	}

	public String getState() {
		return state;
	}

	public String getSubType() {
		return subType;
	}

	/**
	 * State is fixed when the builder is made; subType stays null unless subType is called before
	 * build.
	 */
	public static CurrentNetwork.Builder builder(String state) {
		return new CurrentNetwork.Builder(state);
	}

	public static final class Builder {
		private final String state;
		private String subType;

		private Builder(String state) {
			this.state = state;
		}

		public CurrentNetwork.Builder subType(String subType) {
			this.subType = subType;
			return this;
		}

		public CurrentNetwork build() {
			return new CurrentNetwork(this);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CurrentNetwork)) return false;
		CurrentNetwork that = (CurrentNetwork) o;
		return Objects.equals(state, that.state) && Objects.equals(subType, that.subType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(state, subType);
	}

	@Override
	public String toString() {
		return "CurrentNetwork{" +
				"state='" + state + '\'' +
				", subType='" + subType + '\'' +
				'}';
	}
}
