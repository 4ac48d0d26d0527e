package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.melnodor.com.jayway.jsonpath.internal.Utils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

/**
 * One shared object holds every RabbitMQ connection, keyed by the server element string, plus the
 * operators using each connection and the exchanges and queues they declare.
 */
public class RabbitMQSharedInstance implements Operator.SharedObject {

	public static final String RabbitMQSharedInstanceKey = "3A6685DC-C128-422F-9CE0-5917FFA3D5B7";
	
	//
	// Stores created connections against the instance URI keys used to connect
	//
	private final ConcurrentHashMap<String, Connection> connections = new ConcurrentHashMap<String, Connection> ();
	
	//
	// Stores connectionFactories against the instance URI keys used to connect
	//
	private final ConcurrentHashMap<String, ConnectionFactory> connectFactories = new ConcurrentHashMap<String, ConnectionFactory> ();
	
	//
	// Stores a list of sources and sinks that are using the current connection instance (by instance URI).
	//
	private final ConcurrentHashMap<String, List<RabbitMQOperatorConnectionBase>> operatorConnections = new ConcurrentHashMap<String, List<RabbitMQOperatorConnectionBase>> ();
	
	//
	// Stores the channels for message deliveries we need to Ack
	//
	private final ConcurrentHashMap<String, Channel> messagesToAckOnChannel = new ConcurrentHashMap<String, Channel>();
	
	//
	// These fields track which exchanges and queues we need to declare, and which operators declare them
	//

	private final ConcurrentHashMap<String, RabbitMQExchange> declareExchange = new ConcurrentHashMap<String, RabbitMQExchange> ();

	private final ConcurrentHashMap<String, List<RabbitMQOperatorConnectionBase>> operatorsDeclaringExchange = new ConcurrentHashMap<String,List<RabbitMQOperatorConnectionBase>> ();
	
	private final ConcurrentHashMap<String, RabbitMQQueue> declareQueue = new ConcurrentHashMap<String, RabbitMQQueue> ();

	private final ConcurrentHashMap<String, List<RabbitMQOperatorConnectionBase>> operatorsDeclaringQueue = new ConcurrentHashMap<String, List<RabbitMQOperatorConnectionBase>> ();
	
	public boolean addExchangeToDelcare(String exchangeName, RabbitMQExchange exchangeData)
	{
		//
		// Returned for success on successful registration into "declareExchange".
		// If there is already an exchange registered against the same name, does nothing (idempotent).
		//
		
		boolean success = false;
		
		if(!declareExchange.containsKey(exchangeName))
		{
			declareExchange.put(exchangeName, exchangeData);
			success = true;
		} 
		
		return success;
	}
	
	public RabbitMQExchange getExchangeToDeclare(String exchangeName)
	{
		//
		// Returns the registered exchange set/declaration if it exists
		// If it does not exist, you should return null
		//
		
		if(declareExchange.containsKey(exchangeName))
		{
			return declareExchange.get(exchangeName);
		} else {
			return null;
		}
	}
	
	public void removeExchangeToDeclare(String exchangeName)
	{
		//
		// If a declared exchange has been registered in declareExchange, will remove it.
		//
		
		if(declareExchange.containsKey(exchangeName))
		{
			declareExchange.remove(exchangeName);
		}
	}
	
	public boolean addQueueToDelcare(String queueName, RabbitMQQueue queueData)
	{
		//
		// Returned for success on successful registration into "declareQueue".
		// If there is already a queue registered against the same name, does nothing (idempotent).
		//
		
		boolean success = false;
		
		if(!declareQueue.containsKey(queueName))
		{
			declareQueue.put(queueName, queueData);
			success = true;
		} 
		
		return success;
	}
	
	public RabbitMQQueue getQueueToDeclare(String queueName)
	{
		//
		// Returns the registered queue declaration if it exists
		// If it does not exist, you should return null
		//
		
		if(declareQueue.containsKey(queueName))
		{
			return declareQueue.get(queueName);
		} else {
			return null;
		}
	}
	
	public void removeQueueToDeclare(String queueName)
	{
		//
		// If a declared queue has been registered in declareQueue, will remove it.
		//
		
		if(declareQueue.containsKey(queueName))
		{
			declareQueue.remove(queueName);
		}
	}
	
	/**
	 * Delivery tags are only unique within one channel, so the channel id is part of the key, e.g.
	 * channel 3 with tag 42 gives "3-42".
	 */
	public String getMessageToAckKey(int channelId, long deliveryTag)
	{
		//
		// Constructs a common key that is used to store and access the channel for a message delivery
		//
		
		return channelId + "-" + deliveryTag;
	}
	
	/**
	 * On a duplicate key the first channel is kept and false is returned, unless that channel has
	 * closed: a channel opened since (after a reconnect, or in a removed channel's place) starts its
	 * numbers and delivery tags again, so its message takes the key.
	 */
	public boolean putMessageToAck(int channelId, long deliveryTag, Channel channel)
	{
		//
		// Returned for success on successful registration into "messagesToAckOnChannel".
		// If there is already a message of an open channel registered against the same key, does nothing (idempotent).
		//
		
		boolean success = false;
		
		String key = getMessageToAckKey(channelId,deliveryTag);
		Channel current = messagesToAckOnChannel.get(key);
		
		if(current == null || !current.isOpen())
		{
			messagesToAckOnChannel.put(key, channel);
			success = true;
		} 
		
		return success;
	}
	
	public Channel getChannelForAckMessage(int channelId, long deliveryTag)
	{
		Channel channel = null;
		
		String key = getMessageToAckKey(channelId,deliveryTag);
		
		if(messagesToAckOnChannel.containsKey(key))
		{
			channel = messagesToAckOnChannel.get(key);
		} 
		
		return channel;
	}
	
	public void removeAckMessage(int channelId, long deliveryTag, boolean multiple)
	{
		String key = getMessageToAckKey(channelId,deliveryTag);
		
		if(messagesToAckOnChannel.containsKey(key))
		{
			Channel channel = messagesToAckOnChannel.remove(key);
			
			// With multiple, the broker settled every earlier delivery on the channel as well
			if(multiple)
			{
				for(Map.Entry<String, Channel> e: messagesToAckOnChannel.entrySet())
				{
					if(e.getValue() == channel && Long.parseLong(e.getKey().substring(e.getKey().indexOf('-') + 1)) < deliveryTag)
					{
						messagesToAckOnChannel.remove(e.getKey());
					}
				}
			}
		} 
	}
	
	//
	// Stores a list of operators that are waiting to call connect the current connection instance (by instance URI) on start.
	//
	private final ConcurrentHashMap<String, List<RabbitMQOperatorConnectionBase>> connectOnStartupOperators = new ConcurrentHashMap<String, List<RabbitMQOperatorConnectionBase>> ();
	
	/**
	 * Calling this again for the same operator adds no duplicates to any list, and exchangeData
	 * and queueData must not be null. If an exception is thrown, the operator stays registered in
	 * every list updated before the throw.
	 */
	public void registerOperator(RabbitMQOperatorConnectionBase operator, String rabbitMQServerElement, ConnectionFactory connectionFactory, boolean connectOnStartup, RabbitMQExchange exchangeData, RabbitMQQueue queueData) throws StreamBaseException
	{
		//
		// rabbitMQServerElement: The StreamBase Resource character string that identifies this RabbitMQ Server element we are connecting to.
		// connectionFactory: This should only be generated once and passed into this method when we call registerOperator().
		// connectOnStartup: Registers the operator with the instance so the connection is made once all such operators are started.
		// exchangeData: Contains the exchange data that a operator is set to declare if it should declare it
		// queueData: Contains the queue data that a operator is set to declare if it should declare it
		//
		
		//Register the current operator against the shared instance
		
		List<RabbitMQOperatorConnectionBase> operators = null;
		
		if(!operatorConnections.containsKey(rabbitMQServerElement))
		{
			operators = new ArrayList<RabbitMQOperatorConnectionBase>();
			operatorConnections.put(rabbitMQServerElement,operators);
		} else {
			operators = operatorConnections.get(rabbitMQServerElement);
		}
		
		if(!operators.contains(operator))
		{
			operators.add(operator);
		}
		
		// The first factory registered for a server element wins, and later factories for the same
		// element are ignored.
		if(!connectFactories.containsKey(rabbitMQServerElement))
		{
			connectFactories.put(rabbitMQServerElement, connectionFactory);
		}
		
		//If connect on startup is required, register to the shared instance
		
		if(connectOnStartup)
		{
			List<RabbitMQOperatorConnectionBase> connectedOnStartupOperators = null;
			
			if(!connectOnStartupOperators.containsKey(rabbitMQServerElement))
			{
				connectedOnStartupOperators = new ArrayList<RabbitMQOperatorConnectionBase>();
				connectOnStartupOperators.put(rabbitMQServerElement,connectedOnStartupOperators);
			} else {
				connectedOnStartupOperators = connectOnStartupOperators.get(rabbitMQServerElement);
			}
			
			if(!connectedOnStartupOperators.contains(operator))
			{
				connectedOnStartupOperators.add(operator);
			}	
		}
		
		// The operator is recorded before the conflict check, so the error below names it together
		// with every earlier declarer.
		if(exchangeData.isDeclare())
		{
			//We mark that this operator wants to create and has tried to register the exchange
			putOperatorDeclaringExchange(operator,exchangeData.getName());
			
			RabbitMQExchange current = getExchangeToDeclare(exchangeData.getName());
			
			if(current != null)
			{
				//Make sure the exchange on the current operator is the same as the one that has already been registered
				//If it is not then throw an exception, because we cannot declare the same exchange twice with different parameters
				
				if(!current.equals(exchangeData))
				{
					// This list holds every operator that declared this exchange name, including
					// ones whose parameters matched the registered exchange.
					List<RabbitMQOperatorConnectionBase> failedOperators = operatorsDeclaringExchange.get(exchangeData.getName());
					
					List<String> operatorNames = new ArrayList<String> ();
					
					for(RabbitMQOperatorConnectionBase failedOperator: failedOperators)
					{
						operatorNames.add(failedOperator.getName());
					}
					
					throw new StreamBaseException("More than one operators have tried to declare an exchange with different parameters: Operators " + Utils.join(",",operatorNames));
				}
				
			} else {
				addExchangeToDelcare(exchangeData.getName(),exchangeData);
			}	
		}

		if(queueData.isDeclare())
		{
			// A queue with an empty name is never recorded or checked for conflicting parameters.
			if(!Util.isEmpty(queueData.getQueueName()))
			{
				//We mark that this operator wants to create and has tried to register the queue
				putOperatorDeclaringQueue(operator,queueData.getQueueName());
				
				RabbitMQQueue current = getQueueToDeclare(queueData.getQueueName());
				
				if(current != null)
				{
					//Make sure the queue on the current operator is the same as the one that has already been registered
					//If it is not then throw an exception, because we cannot declare the same queue twice with different parameters
					
					if(!current.equals(queueData))
					{
						List<RabbitMQOperatorConnectionBase> failedOperators = operatorsDeclaringQueue.get(queueData.getQueueName());
						
						List<String> operatorNames = new ArrayList<String> ();
						
						for(RabbitMQOperatorConnectionBase failedOperator: failedOperators)
						{
							operatorNames.add(failedOperator.getName());
						}
						
						throw new StreamBaseException("More than one operators have tried to declare an queue with different parameters: Operators " + Utils.join(",",operatorNames));
					}
					
				} else {
					addQueueToDelcare(queueData.getQueueName(),queueData);
				}	
			}
		}
	}
	
	public void putOperatorDeclaringExchange(RabbitMQOperatorConnectionBase operator, String exchangeName)
	{
		List<RabbitMQOperatorConnectionBase> operators = null;
		
		if(!operatorsDeclaringExchange.containsKey(exchangeName))
		{
			operators = new ArrayList<RabbitMQOperatorConnectionBase>();
			operatorsDeclaringExchange.put(exchangeName,operators);
		} else {
			operators = operatorsDeclaringExchange.get(exchangeName);
		}
		
		if(!operators.contains(operator))
		{
			operators.add(operator);
		}
	}
	
	public void putOperatorDeclaringQueue(RabbitMQOperatorConnectionBase operator, String queueName)
	{
		List<RabbitMQOperatorConnectionBase> operators = null;
		
		if(!operatorsDeclaringQueue.containsKey(queueName))
		{
			operators = new ArrayList<RabbitMQOperatorConnectionBase>();
			operatorsDeclaringQueue.put(queueName,operators);
		} else {
			operators = operatorsDeclaringQueue.get(queueName);
		}
		
		if(!operators.contains(operator))
		{
			operators.add(operator);
		}
	}
	
	public boolean connectionExists(String rabbitMQServerElement) throws StreamBaseException
	{
		return connections.containsKey(rabbitMQServerElement);
	}
	
	/**
	 * Requires a factory registered for this element through registerOperator. If a connection
	 * already exists, nothing happens and no operator is notified.
	 */
	public void connect(String rabbitMQServerElement)
	{
		ConnectionFactory connectionFactory = connectFactories.containsKey(rabbitMQServerElement) ? connectFactories.get(rabbitMQServerElement) : null;
		
		//Get the ConnectionFactory and use it to connect
		try
		{
			//Have we already done the connection in addition to the connectOnStartup from both a sink and a source?
			if(!connections.containsKey(rabbitMQServerElement))
			{
				Connection connection = connectionFactory.newConnection();
				connections.put(rabbitMQServerElement, connection);
				
				//Now notify the sources and sinks for the shared object that new connection has been created
				if(operatorConnections.containsKey(rabbitMQServerElement))
				{
					// Every operator gets the connection before any operator is told it was
					// created, so a connectionCreated handler can rely on the others already
					// holding it.
					for(RabbitMQOperatorConnectionBase operator:operatorConnections.get(rabbitMQServerElement))
					{
						operator.assignConnection(connection);
					}
				}
				
				if(operatorConnections.containsKey(rabbitMQServerElement))
				{
					for(RabbitMQOperatorConnectionBase operator:operatorConnections.get(rabbitMQServerElement))
					{
						operator.connectionCreated(connection);
					}
				}
			}
			
		} catch (IOException | TimeoutException e) {
			// A failed connection is not stored, so a later call to connect tries again.
			if(operatorConnections.containsKey(rabbitMQServerElement))
			{
				for(RabbitMQOperatorConnectionBase operator:operatorConnections.get(rabbitMQServerElement))
				{
					operator.connectionFailed(connectionFactory, e);
				}
			}
		}
	}
	
	public void disconnect(String rabbitMQServerElement)
	{
		if(connections.containsKey(rabbitMQServerElement))
		{
			Connection connection =  connections.get(rabbitMQServerElement);
			try
			{	
				// The entry is removed only after close succeeds. If close throws, the connection
				// stays in the map and operators get disconnectFailed with it.
				connection.close();
				connections.remove(rabbitMQServerElement);
				
				//Now notify the sources and sinks for the shared object that the connection has been closed
				if(operatorConnections.containsKey(rabbitMQServerElement))
				{
					for(RabbitMQOperatorConnectionBase operator:operatorConnections.get(rabbitMQServerElement))
					{
						operator.connectionClosed(connection);
					}
				}
			
			} catch(Exception e) {
				if(operatorConnections.containsKey(rabbitMQServerElement))
				{
					for(RabbitMQOperatorConnectionBase operator:operatorConnections.get(rabbitMQServerElement))
					{
						operator.disconnectFailed(connection,e);
					}
				}
			}
		} else  if(operatorConnections.containsKey(rabbitMQServerElement)) {
			// With no connection for this element, each registered operator gets disconnectFailed
			// with a null connection and a null exception.
			for(RabbitMQOperatorConnectionBase operator:operatorConnections.get(rabbitMQServerElement))
			{
				operator.disconnectFailed(null,null);
			}
		}
	}
	
	/**
	 * The connection is made only when the last operator pending for this element reports in.
	 * Operators registered without connectOnStartup never hold it back. A repeat call by the same
	 * operator finds it already removed, so it cannot trigger a second connect.
	 */
	public void connectOnStartup(RabbitMQOperatorConnectionBase operator, String rabbitMQServerElement)
	{	
		if(connectOnStartupOperators.containsKey(rabbitMQServerElement))
		{
			List<RabbitMQOperatorConnectionBase> connectedOnStartupOperators = connectOnStartupOperators.get(rabbitMQServerElement);
			
			if(connectedOnStartupOperators.contains(operator))
			{
				connectedOnStartupOperators.remove(operator);
				
				if(connectedOnStartupOperators.size() <= 0)
				{
					//This is the last connected operator waiting, so lets connect our instances
					connect(rabbitMQServerElement);
				}
			}
		}
	}

	public void startObject() throws StreamBaseException
	{
		
	}

	public void resumeObject() throws StreamBaseException
	{
		
	}

	public void suspendObject() throws StreamBaseException
	{
		
	}

	@Override
	public void shutdownObject() throws StreamBaseException
	{
		//iterate the list of URIs attached to the instance connections
		List<String> keys = new ArrayList<String>();
		
		for(Map.Entry<String, Connection> e: connections.entrySet())
		{
			keys.add(e.getKey());
		}

		for(String key:keys)
		{
			disconnect(key);
		}
	}
}
