package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A class that is used to get and hold the values needed to setup/create a RabbitMQ queue
 */
public class RabbitMQQueue
{
    /**
     * By default the queue is not declared, but if it is declared it is durable, exclusive and
     * auto-deleted.
     */
    private boolean declare = false;
    private String queue = "";
    private boolean durable = true;
    private boolean exclusive = true;
    private boolean autoDelete = true;
    /**
     * Null means no arguments. equals treats it as different from an empty map.
     */
    private Map<String, Object> arguments;
    /**
     * Starts as an empty list. setRoutingKeys may replace it with null, which equals treats as
     * different from empty.
     */
    private List<String> routingKeys = new ArrayList<String>();

    /**
     * If the queue should be declared
     * 
     * @return true if it should be created, false otherwise
     */
    public boolean isDeclare()
    {
        return declare;
    }

    /**
     * Sets if the queue should be declared
     * 
     * @param declare
     *            If it should declare the queue
     */
    public void setDeclare(boolean declare)
    {
        this.declare = declare;
    }

    /**
     * Gets the queue name
     * 
     * @return the name of the queue
     */
    public String getQueueName()
    {
        return queue;
    }

    /**
     * Sets the queue name
     * 
     * @param queue
     *            The name of the queue
     */
    public void setQueueName(String queue)
    {
        this.queue = queue;
    }

    /**
     * If the queue has been declared as a durable channel (surviving a broker restart)
     * 
     * @return true if it is durable, false otherwise
     */
    public boolean isDurable()
    {
        return durable;
    }

    /**
     * Sets if the queue should be declared as an exclusive queue (it will be deleted after closing of the connection)
     * 
     * @param exclusive
     *            If the declared queue should be exclusive
     */
    public void setExclusive(boolean exclusive)
    {
        this.exclusive = exclusive;
    }

    /**
     * If the queue has been declared to be exclusive(restricted to this connection, deleted when connection is
     * closed)
     * 
     * @return true if it is exclusive, false otherwise
     */
    public boolean isExclusive()
    {
        return exclusive;
    }

    /**
     * Sets if the queue should be declared as a durable channel
     * 
     * @param durable
     *            If it should be durable (surviving a broker restart)
     */
    public void setDurable(boolean durable)
    {
        this.durable = durable;
    }

    /**
     * If this queue will be automatically deleted when the last consumer disconnects.
     * 
     * @return true if the queue should be automatically deleted, false otherwise
     */
    public boolean isAutoDelete()
    {
        return autoDelete;
    }

    /**
     * Sets if the queue should be automatically deleted when the last consumer disconnects
     * 
     * @param autoDelete
     *            If the queue should be automatically deleted
     */
    public void setAutoDelete(boolean autoDelete)
    {
        this.autoDelete = autoDelete;
    }

    /**
     * Gets the queue arguments
     * 
     * @return the map containing the arguments
     */
    public Map<String, Object> getArguments()
    {
        return arguments;
    }

    /**
     * Flattens the map into key and value rows for the property editor, with row order following
     * the map's iteration order. Values become strings, so {"a"=5} gives [["a","5"]]. Null values
     * stay null, and a null map returns null.
     */
    public String[][] getArgumentsStringArray()
    {
        if (arguments == null)
        {
            return null;
        }
        String[][] output = new String[arguments.size()][2];
        int entryPos = 0;
        Set<Map.Entry<String, Object>> argumentSet = arguments.entrySet();
        for (Map.Entry<String, Object> entry : argumentSet)
        {
            output[entryPos][0] = entry.getKey();
            output[entryPos++][1] = entry.getValue() != null ? entry.getValue().toString() : null;
        }
        return output;
    }

    /**
     * Sets the queue arguments
     * 
     * @param arguments
     *            The queue arguments to be set
     */
    public void setArguments(Map<String, Object> arguments)
    {
        this.arguments = arguments;
    }

    /**
     * This setter will be used for the operator properties
     * 
     * @param arguments
     *            The arguments of the created queue, each entry is a key and value pair; values that parse as
     *            an integer or long are stored as numbers
     */
    public void setArguments(String[][] arguments)
    {
        // Each value is tried as an int, then a long, and otherwise kept as a string. For example
        // "5" becomes Integer 5, "5000000000" becomes Long 5000000000, and "abc" stays a String. A
        // null value fails both parses and is stored as null. For a repeated key the later row
        // wins. A null array clears the arguments.
        if (arguments != null)
        {
            this.arguments = new HashMap<String, Object>();
            for (String[] argument : arguments)
            {
                try
                {
                    this.arguments.put(argument[0], Integer.parseInt(argument[1]));
                }
                catch (NumberFormatException e)
                {
                    try
                    {
                        this.arguments.put(argument[0], Long.parseLong(argument[1]));
                    }
                    catch (NumberFormatException e1)
                    {
                        this.arguments.put(argument[0], argument[1]);
                    }
                }
            }
        }
        else
        {
            this.arguments = null;
        }
    }

    public List<String> getRoutingKeys()
    {
        return routingKeys;
    }

    public void setRoutingKeys(List<String> routingKeys)
    {
        this.routingKeys = routingKeys;
    }

    /**
     * Arguments are compared as maps, so entry order does not matter. Routing keys are compared
     * element by element, in order. A null field never equals a non-null one, even when the other
     * is empty.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof RabbitMQQueue)
        {
            RabbitMQQueue other = (RabbitMQQueue) o;
            boolean basic = other.declare == declare
                    && other.queue.equals(queue)
                    && other.durable == durable
                    && other.exclusive == exclusive
                    && other.autoDelete == autoDelete;

            if (basic)
            {
                if (other.arguments != null && arguments != null)
                {
                    // Equal sizes plus every key of this map being found with an equal value means
                    // the key sets match.
                    if (other.arguments.size() != arguments.size())
                    {
                        return false;
                    }
                    
                    Set<Map.Entry<String, Object>> argumentSet = arguments.entrySet();
                    for (Map.Entry<String, Object> entry : argumentSet)
                    {
                        if (!other.arguments.containsKey(entry.getKey())
                                || !Objects.equals(other.arguments.get(entry.getKey()), entry.getValue()))
                        {
                            return false;
                        }
                    }
                }
                else if (other.arguments != null || arguments != null)
                {
                    return false;
                }
                
                if (other.routingKeys != null && routingKeys != null)
                {
                    if (other.routingKeys.size() != routingKeys.size())
                    {
                        return false;
                    }

                    for (int x = 0; x < routingKeys.size(); x++)
                    {
                        if (!routingKeys.get(x).equals(other.routingKeys.get(x)))
                        {
                            return false;
                        }
                    }
                } 
                else if (other.routingKeys != null || routingKeys != null)
                {
                    return false;
                }
                
                return true;
            }
        }
        
        return false;
    }

    @Override
    public int hashCode() 
    {
        // Uses the same fields as equals, so queues that compare equal also hash alike.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(3, 31)
            .append(declare)
            .append(queue)
            .append(durable)
            .append(exclusive)
            .append(autoDelete)
            .append(arguments)
            .append(routingKeys);
        
        return hashCodeBuilder.toHashCode();
    }
}
