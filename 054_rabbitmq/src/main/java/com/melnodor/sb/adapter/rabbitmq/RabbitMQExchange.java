/*
 * Holds the settings for one exchange: whether to declare it, its name and type, and, when
 * defaults is off, durability, auto-delete and extra arguments. Arguments can be set from a map or
 * from a two-column string table, in which numeric strings become Integer or Long values. equals
 * and hashCode compare durable, autoDelete and arguments only when defaults is false. So two
 * exchanges that both use defaults are equal whatever those settings hold.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RabbitMQExchange {
	/**
	 * Each constant pairs a display label, returned by toString, with the lowercase AMQP exchange
	 * type string, e.g. TOPIC shows "Topic" and reports "topic".
	 */
	public enum RabbitMQExchangeType {
		DIRECT ("Direct", "direct"),
		TOPIC ("Topic", "topic"),
		FANOUT ("Fanout", "fanout"),
		HEADERS ("Headers", "headers");

		private final String rep;
		private final String type;
		private RabbitMQExchangeType(String rep, String type) {
			this.rep = rep;
			this.type = type;
		}

		@Override
		public String toString() {
			return rep;
		}
		
		public String getExchangeType() {
			return type;
		}
	}
	
	private boolean declare = false;
	private String name = "";
	private RabbitMQExchangeType exchangeType = RabbitMQExchangeType.DIRECT;
	private boolean defaults = true;
	private boolean durable = false;
	private boolean autoDelete = false;
	private Map<String, Object> arguments;

	public boolean isDeclare() {
		return declare;
	}

	public void setDeclare(boolean declare) {
		this.declare = declare;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RabbitMQExchangeType getExchangeType() {
		return exchangeType;
	}

	public void setExchangeType(RabbitMQExchangeType exchangeType) {
		this.exchangeType = exchangeType;
	}

	/**
	 * Compares case-sensitively against the lowercase type strings: "fanout" selects FANOUT, while
	 * "Fanout" or an unknown string leaves the current type unchanged.
	 */
	public void setExchangeType(String exchangeTypeString) {
		if (exchangeTypeString.equals(RabbitMQExchangeType.DIRECT.getExchangeType())) {
			exchangeType = RabbitMQExchangeType.DIRECT; 
		} else if (exchangeTypeString.equals(RabbitMQExchangeType.TOPIC.getExchangeType())) {
			exchangeType = RabbitMQExchangeType.TOPIC;
		} else if (exchangeTypeString.equals(RabbitMQExchangeType.FANOUT.getExchangeType())) {
			exchangeType = RabbitMQExchangeType.FANOUT;
		} else if (exchangeTypeString.equals(RabbitMQExchangeType.HEADERS.getExchangeType())) {
			exchangeType = RabbitMQExchangeType.HEADERS;
		}
	}

	public boolean isDefaults() {
		return defaults;
	}

	public void setDefaults(boolean defaults) {
		this.defaults = defaults;
	}

	public boolean isDurable() {
		return durable;
	}

	public void setDurable(boolean durable) {
		this.durable = durable;
	}

	public boolean isAutoDelete() {
		return autoDelete;
	}

	public void setAutoDelete(boolean autoDelete) {
		this.autoDelete = autoDelete;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}

	/**
	 * Inverse of setArguments(String[][]): one row per entry holding the key and
	 * String.valueOf(value), in map iteration order. A null map gives null and an empty map a
	 * zero-row array.
	 */
	public String[][] getArgumentsStringArray() {
		if (arguments == null) {
			return null;
		}
		String[][] output = new String[arguments.size()][2];
		int entryPos = 0;
		for (Map.Entry<String,Object> entry : arguments.entrySet()) {
			output[entryPos][0] = entry.getKey();
			output[entryPos++][1] = String.valueOf(entry.getValue());
		}
		return output;
	}
	
	public void setArguments(Map<String, Object> arguments) {
		this.arguments = arguments;
	}

	public void setArguments(String[][] arguments) {
		if (arguments != null) {
			// Each value is tried as int, then long, then kept as text, e.g. "60000" becomes
			// Integer 60000, "3000000000" exceeds the int range and becomes Long, "abc" stays a
			// String. A repeated key keeps its last value.
			this.arguments = new HashMap<String, Object>();
			for (String[] argument : arguments) {
				try {
					this.arguments.put(argument[0], Integer.parseInt(argument[1]));
				} catch (NumberFormatException e) {
					try {
						this.arguments.put(argument[0], Long.parseLong(argument[1]));
					} catch (NumberFormatException e1) {
						this.arguments.put(argument[0], argument[1]);
					}
				}
			}
		} else {
			this.arguments = null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof RabbitMQExchange) {
			RabbitMQExchange other = (RabbitMQExchange)o;
			boolean mainValues = other.declare == this.declare && other.name.equals(this.name) && other.exchangeType.equals(this.exchangeType) && other.defaults == this.defaults; 
			// Durability, auto-delete and arguments count only when defaults is off. mainValues
			// already requires both sides to agree on defaults.
			if (!this.defaults) {
				boolean nonDefault = mainValues && other.durable == this.durable && other.autoDelete == this.autoDelete;
				if (nonDefault) {
					// Argument maps must both be null, or be the same size with equal values per
					// key. One null and one non-null map, even an empty one, compare unequal.
					if (other.arguments != null && this.arguments != null) {
						if (other.arguments.size() != this.arguments.size()) {
							return false;
						}
						for (Map.Entry<String,Object> entry : this.arguments.entrySet()) {
							if (!other.arguments.containsKey(entry.getKey()) || !Objects.equals(other.arguments.get(entry.getKey()), entry.getValue())) {
								return false;
							}
						}
					} else if (other.arguments != null || this.arguments != null) {
						return false;
					}
				}
				return nonDefault;
			}
			return mainValues;
		}
		return false;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hashCodeBuilder = (new HashCodeBuilder(3, 31))
				.append(this.declare)
				.append(this.name)
				.append(this.exchangeType)
				.append(this.defaults);
		// Mirrors equals: the non-default fields enter the hash only when defaults is false, so
		// equal objects keep equal hashes.
		if (!this.defaults) {
			hashCodeBuilder.append(this.durable)
					.append(this.autoDelete)
					.append(this.arguments);
		}
		return hashCodeBuilder.toHashCode();
	}
	
}
