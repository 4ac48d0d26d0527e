// Stand-in for the CME MDP3 handler's channel builder: the channel must be in the CME channel config file, its
// message types come from the SBE templates file; the channel is served by the in-process LoopbackFeed.
package com.epam.cme.mdp3.channel;

import com.epam.cme.mdp3.ChannelListener;
import com.epam.cme.mdp3.Feed;
import com.epam.cme.mdp3.FeedType;
import com.epam.cme.mdp3.MdpChannel;
import com.epam.cme.mdp3.sbe.schema.MdpMessageTypes;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MdpChannelBuilder {
    private final String channelId;
    private final URI cfgURI;
    private final URI schemaURI;
    private ChannelListener listener;
    private boolean mboEnabled;
    private Feed snapshotFeed = Feed.A;

    public MdpChannelBuilder(String channelId, URI cfgURI, URI schemaURI) {
        this.channelId = channelId;
        this.cfgURI = cfgURI;
        this.schemaURI = schemaURI;
    }

    public MdpChannelBuilder usingListener(ChannelListener listener) {
        this.listener = listener;
        return this;
    }

    public MdpChannelBuilder setMBOEnable(boolean mboEnabled) {
        this.mboEnabled = mboEnabled;
        return this;
    }

    /** Gaps cannot happen on the in-process feed: kept for the caller only. */
    public MdpChannelBuilder usingGapThreshold(int gapThreshold) {
        return this;
    }

    public MdpChannelBuilder usingIncrQueueSize(int incrQueueSize) {
        return this;
    }

    public MdpChannelBuilder usingRcvBufSize(int rcvBufSize) {
        // This stub ignores the size, unlike the real builder, which sets the socket receive
        // buffer of the feeds with it.
        return this;
    }

    public MdpChannelBuilder usingScheduler(ScheduledExecutorService scheduler) {
        return this;
    }

    public MdpChannelBuilder usingMaxNumberOfTCPAttempts(int attempts) {
        return this;
    }

    public MdpChannelBuilder setTcpUsername(String userName) {
        return this;
    }

    public MdpChannelBuilder setTcpPassword(String password) {
        return this;
    }

    public MdpChannelBuilder setOutputStatisticsEveryXseconds(int seconds) {
        return this;
    }

    public MdpChannelBuilder setSnapshotFeedToUse(Feed feed) {
        this.snapshotFeed = feed;
        return this;
    }

    public MdpChannelBuilder setNetworkInterface(FeedType feedType, Feed feed, String networkInterface) {
        // This stub ignores the interface, while the real builder joins the channel's multicast
        // feeds on it.
        return this;
    }

    /**
     * Reads the templates and finds the channel's connections (feed type and feed letter) in the config file.
     */
    public MdpChannel build() throws Exception {
        // The templates are read and then dropped, so only an unreadable file shows here; unlike
        // the real handler, which decodes each packet's bytes with these types, this channel never
        // decodes anything.
        new MdpMessageTypes(schemaURI);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cfgURI.toString()).getDocumentElement();
        NodeList channels = root.getElementsByTagName("channel");
        for (int i = 0; i < channels.getLength(); ++i) {
            Element channel = (Element) channels.item(i);
            if (!channelId.equals(channel.getAttribute("id"))) {
                continue;
            }
            Set<String> connections = new HashSet<>();
            NodeList conns = channel.getElementsByTagName("connection");
            for (int j = 0; j < conns.getLength(); ++j) {
                Element c = (Element) conns.item(j);
                Element type = (Element) c.getElementsByTagName("type").item(0);
                Element feed = (Element) c.getElementsByTagName("feed").item(0);
                connections.add(type.getAttribute("feed-type") + "-" + feed.getTextContent().trim());
            }
            return new LoopbackChannel(channelId, listener, mboEnabled, snapshotFeed, connections);
        }
        throw new IllegalArgumentException("Channel " + channelId + " is not in the configuration " + cfgURI);
    }
}
