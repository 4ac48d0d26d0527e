/*
 * Opens a Slack real-time messaging connection and turns each incoming event into tuples on
 * per-event output ports, with status reports on output port 0. The event flags set the output
 * port count in getPortCounts and the port numbering in typecheck. typecheck also builds the
 * status port that init, the handlers and every status report use, so typecheck must run before
 * init. A connection opens at the first resumed when connect-on-startup is set and a token is
 * configured, or on a Connect tuple on the optional control port. It closes on a Disconnect tuple,
 * on suspend and at the start of each new connect.
 */
package com.melnodor.sb.adapter.slack;

import com.github.seratch.jslack.Slack;
import com.github.seratch.jslack.api.rtm.RTMClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.slack.listeners.BaseHandler;
import com.melnodor.sb.adapter.slack.listeners.ChannelCreateHandler;
import com.melnodor.sb.adapter.slack.listeners.ChannelDeleteHandler;
import com.melnodor.sb.adapter.slack.listeners.ChannelJoinHandler;
import com.melnodor.sb.adapter.slack.listeners.ChannelLeftHandler;
import com.melnodor.sb.adapter.slack.listeners.DMCloseHandler;
import com.melnodor.sb.adapter.slack.listeners.DMCreateHandler;
import com.melnodor.sb.adapter.slack.listeners.GroupJoinHandler;
import com.melnodor.sb.adapter.slack.listeners.GroupLeftHandler;
import com.melnodor.sb.adapter.slack.listeners.HelloHandler;
import com.melnodor.sb.adapter.slack.listeners.MemberJoinedHandler;
import com.melnodor.sb.adapter.slack.listeners.MemberLeftHandler;
import com.melnodor.sb.adapter.slack.listeners.MessageHandler;
import com.melnodor.sb.adapter.slack.listeners.UserTypingHandler;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.DeploymentException;

import org.slf4j.Logger;

public class SlackRealTimeMessagingInputAdapter extends Operator implements  Parameterizable {

  public static final long serialVersionUID = 1572904924328L;

  /**
   * Configured token, used at the first resumed and as the fallback when a Connect tuple carries
   * no token of its own.
   */
  private String botToken;

  /**
   * Each enable flag adds one output port in getPortCounts and, in typecheck, gives its handler
   * the next free port number; the message listener also reads the flags on every event.
   */
  private boolean enableMessage;
  private boolean enableChannelCreate;
  private boolean enableChannelDelete;
  private boolean enableChannelJoin;
  private boolean enableChannelLeft;
  private boolean enableUserTyping;
  private boolean enableGroupJoin;
  private boolean enableGroupLeft;
  private boolean enableDirectMessageCreate;
  private boolean enableDirectMessageClose;
  private boolean enableMemberJoin;
  private boolean enableMemberLeft;

  /**
   * When true the operator has one control input port accepting Connect and Disconnect tuples;
   * when false it has no input ports at all.
   */
  private boolean enableControl = false;

  //Default logging level.
  protected LogLevel logLevel;

  /**
   * Read only at the first resumed: a connection opens then if this is true and the configured
   * token is non-empty.
   */
  protected boolean connectOnStartup = true;

  // Allow on-startup setup to occur only once, not on each subsequent resume()
  protected AtomicBoolean firstResume = new AtomicBoolean(true);

  private String displayName = "TIBCO StreamBase Input Adapter for Slack Real Time";
  private String shortDisplayName = "Slack Real Time Input";

  /**
   * Client of the current connection, replaced on each connect and set to null by a disconnect
   * that succeeds.
   */
  private RTMClient realTimeMessagingClient;

  /**
   * Stays null until typecheck builds it, and init dereferences it, so init depends on typecheck
   * having run.
   */
  protected StatusPort statusPort = null;

  // Commonly used variable
  private Logger logger;

  /**
   * Kept only when enableControl is set, since only then does a control port exist.
   */
  private Schema controlSchema;

  /**
   * Input and output ports are numbered separately, so the control input and the status output can
   * both be port 0.
   */
  private static final int CONTROL_INPUT_PORT_NUM = 0;

  private static final int STATUS_OUTPUT_PORT_NUM = 0;

  public static final String STATUS_FIELD_MESSAGE = "Message";
  public static final String STATUS_FIELD_INPUT_TUPLE = "Input Tuple";
  public static final String STATUS_FIELD_ERROR_CODE = "Error Code";
  
  /**
   * Keys read inside the error object of a Slack response in the message listener.
   */
  public static final String STATUS_FIELD_MSG = "msg";
  public static final String STATUS_FIELD_CODE = "code";

  /**
   * Status values written to the status port by connect, disconnect, processTuple and the message
   * listener.
   */
  public static final String STATUS_CLOSED = "CLOSED";
  public static final String STATUS_INPUT_ERROR="INPUT ERROR";
  public static final String STATUS_RESPONSE_ERROR="RESPONSE ERROR";
  public static final String STATUS_ERROR="ERROR";
  public static final String STATUS_OK="OK";
  public static final String STATUS_CONNECTING="CONNECTING";

  // command string that the control port will expect to receive in order to connect to Slack
  public static final String CMD_CONNECT = "Connect";
  /**
   * Matched trimmed and ignoring case in processTuple, like CMD_CONNECT.
   */
  public static final String CMD_DISCONNECT = "Disconnect";
  
  /**
   * The Slack Handler objects registered for each event type (See RealTimeMesssagingEventStatus enum)
   */
  private BaseHandler channelCreateHandler = new ChannelCreateHandler(this);
  /**
   * Every handler is given this operator here; typecheck later fills in its output port, status
   * port and schema.
   */
  private BaseHandler channelDeleteHandler = new ChannelDeleteHandler(this);
  private BaseHandler channelJoinHandler = new ChannelJoinHandler(this);
  private BaseHandler channelLeftHandler = new ChannelLeftHandler(this);
  private BaseHandler dmCloseHandler = new DMCloseHandler(this);
  private BaseHandler dmCreateHandler=new DMCreateHandler(this);
  private BaseHandler groupJoinHandler = new GroupJoinHandler(this);
  private BaseHandler groupLeftHandler = new GroupLeftHandler(this);
  private BaseHandler memberJoinHandler = new MemberJoinedHandler(this);
  private BaseHandler memberLeftHandler = new MemberLeftHandler(this);
  private BaseHandler messageHandler = new MessageHandler(this);
  private BaseHandler userTypingHandler =new UserTypingHandler(this);

  /**
   * Token of the live connection. It is set only after a connect succeeds and cleared by a
   * disconnect that succeeds, and suspend restores it so resumed can reconnect with it.
   */
  private String currentToken;

  /**
   * Constructor for this operator.
   */
  public SlackRealTimeMessagingInputAdapter() {
    setDisplayName(displayName);
    setShortDisplayName(shortDisplayName);
    // INFO is the level until a configured value replaces it.
    setLogLevel(LogLevel.INFO);
    // This logger is replaced in init by one built for the configured log level.
    this.logger = getLogger();
  }

  /**
   * Return the appearance-specific icon for this operator.
   */
  @Override
  public URL getIconResource(IconKind iconType) {
    // Icon paths resolve relative to this class's package; icon kinds with no icon here get null.
    URL ret;
    switch (iconType) {
      case CANVAS_OVERLAY_ICON:
        ret = getClass().getResource("icons/slack_icon_48x48.png");
        break;
      case PALETTE_ICON_LARGE:
        ret = getClass().getResource("icons/slack_icon_32x32.png");
        break;
      case PALETTE_ICON_SMALL:
        ret = getClass().getResource("icons/slack_icon_16x16.png");
        break;
      default:
        ret = null;
    }
    return ret;
  }


  /**
   * Output ports are the status port plus one per enabled event; for example, enabling only
   * message and channel-create gives 1 + 2 = 3 outputs. There is one input port only when
   * enableControl is set.
   */
  @Override
  public PortCounts getPortCounts() throws TypecheckException {
    int portNum = 1; // status port
    if (enableMessage) {
      portNum++;
    }
    if (enableChannelCreate) {
      portNum++;
    }
    if (enableChannelDelete) {
      portNum++;
    }
    if (enableChannelJoin) {
      portNum++;
    }
    if (enableChannelLeft) {
      portNum++;
    }
    if (enableUserTyping) {
      portNum++;
    }
    if (enableGroupJoin) {
      portNum++;
    }
    if (enableGroupLeft) {
      portNum++;
    }
    if (enableDirectMessageCreate) {
      portNum++;
    }
    if (enableDirectMessageClose) {
      portNum++;
    }
    if (enableMemberJoin) {
      portNum++;
    }
    if (enableMemberLeft) {
      portNum++;
    }
    return new PortCounts(enableControl?1:0, portNum);
  }

  /**
   * Check configuration and schema.
   */
  @Override
  public void typecheck() throws TypecheckException {

    // The control port's schema is checked against the one SlackSchema builds for it; the set
    // below names its command and token fields.
    if (enableControl) {
      // Remember this schema
      controlSchema = getInputSchema(CONTROL_INPUT_PORT_NUM);

      AdapterUtil.validateSchema(
          this,
          SlackSchema.createRealTimeMessagingInputAdapterInputControlSchema(""),
          controlSchema,
          true,
          CONTROL_INPUT_PORT_NUM,
          "control",
          new HashSet<String>(Arrays.asList(new String[] { "command", "botUserOAuthAccessToken" })),
          false,
          null);
    }

    //Status Port
    statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUM, this, true, this.logger);
    // init later reads this schema back from the output port and hands it to the status port.
    setOutputSchema(STATUS_OUTPUT_PORT_NUM, statusPort.getSchema());

    // Ports are handed out in this fixed order, skipping disabled events: with message off and
    // channel-create and user-typing on, channel-create gets port 1 and user-typing port 2. The
    // total assigned here equals the extra ports counted in getPortCounts.
    int portNum = 1;

    if (enableMessage) {
      messageHandler.setOutputPort(portNum++);
      messageHandler.setStatusPort(statusPort);
      messageHandler.setSchema(SlackSchema.generateMessageOutputSchema());
      setOutputSchema(messageHandler.getOutputPort(), messageHandler.getSchema());
    }

    if (enableChannelCreate) {
      channelCreateHandler.setOutputPort(portNum++);
      channelCreateHandler.setStatusPort(statusPort);
      channelCreateHandler.setSchema(SlackSchema.generateChannelCreateOutputSchema());
      setOutputSchema(channelCreateHandler.getOutputPort(), channelCreateHandler.getSchema());
    }

    if (enableChannelDelete) {
      channelDeleteHandler.setOutputPort(portNum++);
      channelDeleteHandler.setStatusPort(statusPort);
      channelDeleteHandler.setSchema(SlackSchema.generateChannelDeleteOutputSchema());
      setOutputSchema(channelDeleteHandler.getOutputPort(), channelDeleteHandler.getSchema());
    }

    if (enableChannelJoin) {
      channelJoinHandler.setOutputPort(portNum++);
      channelJoinHandler.setStatusPort(statusPort);
      channelJoinHandler.setSchema(SlackSchema.generateChannelJoinOutputSchema());
      setOutputSchema(channelJoinHandler.getOutputPort(), channelJoinHandler.getSchema());
    }

    if (enableChannelLeft) {
      channelLeftHandler.setOutputPort(portNum++);
      channelLeftHandler.setStatusPort(statusPort);
      // Channel-left uses the channel-delete schema, as group-left and direct-message-close do
      // below.
      channelLeftHandler.setSchema(SlackSchema.generateChannelDeleteOutputSchema());
      setOutputSchema(channelLeftHandler.getOutputPort(), channelLeftHandler.getSchema());
    }

    if (enableUserTyping) {
      userTypingHandler.setOutputPort(portNum++);
      userTypingHandler.setStatusPort(statusPort);
      userTypingHandler.setSchema(SlackSchema.generateUserTypingOutputSchema());
      setOutputSchema(userTypingHandler.getOutputPort(), userTypingHandler.getSchema());
    }

    if (enableGroupJoin) {
      groupJoinHandler.setOutputPort(portNum++);
      groupJoinHandler.setStatusPort(statusPort);
      // Group-join uses the channel-join schema.
      groupJoinHandler.setSchema(SlackSchema.generateChannelJoinOutputSchema());
      setOutputSchema(groupJoinHandler.getOutputPort(), groupJoinHandler.getSchema());
    }

    if (enableGroupLeft) {
      groupLeftHandler.setOutputPort(portNum++);
      groupLeftHandler.setStatusPort(statusPort);
      groupLeftHandler.setSchema(SlackSchema.generateChannelDeleteOutputSchema());
      setOutputSchema(groupLeftHandler.getOutputPort(), groupLeftHandler.getSchema());
    }

    if (enableDirectMessageCreate) {
      dmCreateHandler.setOutputPort(portNum++);
      dmCreateHandler.setStatusPort(statusPort);
      dmCreateHandler.setSchema(SlackSchema.generateDMCreateOutputSchema());
      setOutputSchema(dmCreateHandler.getOutputPort(), dmCreateHandler.getSchema());
    }

    if (enableDirectMessageClose) {
      dmCloseHandler.setOutputPort(portNum++);
      dmCloseHandler.setStatusPort(statusPort);
      dmCloseHandler.setSchema(SlackSchema.generateChannelDeleteOutputSchema());
      setOutputSchema(dmCloseHandler.getOutputPort(), dmCloseHandler.getSchema());
    }

    if (enableMemberJoin) {
      memberJoinHandler.setOutputPort(portNum++);
      memberJoinHandler.setStatusPort(statusPort);
      memberJoinHandler.setSchema(SlackSchema.generateMemberJoinOutputSchema());
      setOutputSchema(memberJoinHandler.getOutputPort(), memberJoinHandler.getSchema());
    }

    if (enableMemberLeft) {
      memberLeftHandler.setOutputPort(portNum++);
      memberLeftHandler.setStatusPort(statusPort);
      // Member-left uses the direct-message-create schema.
      memberLeftHandler.setSchema(SlackSchema.generateDMCreateOutputSchema());
      setOutputSchema(memberLeftHandler.getOutputPort(), memberLeftHandler.getSchema());

    }

  }

  @Override
  public void init() throws StreamBaseException {
    super.init();
    // The logger is rebuilt at the configured level, and the status port built in typecheck gets
    // it along with the schema resolved on its output port.
    this.logger = AdapterUtil.getLogger(this, getLogLevel());
    statusPort.setLogger(this.logger);
    statusPort.setSchema(getOutputSchema(statusPort.getPortNumber()));
    // Whichever Slack adapter runs init first registers the shared object under this fixed name
    // and later ones reuse it. This adapter then registers itself in it under its fully qualified
    // name.
    if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("TibcoStreamBaseSlackSharedObject") == null) {
      getRuntimeEnvironment().getSharedObjectManager().registerSharedObject(
          "TibcoStreamBaseSlackSharedObject", new SlackSharedObject());
    }
    getSharedObject().registergetSlackInputAdapter(getFullyQualifiedName(),
        this);

  }

  /*
   * (non-Javadoc)
   * @see
   * com.melnodor.sb.operator.Operator#suspend()
   */
  @Override
  public void suspend() {
    // Disconnect from Slack Real Time, keeping the token so resumed() can reconnect
    String token = currentToken;
    // disconnect clears currentToken, so it is saved before and restored after. When no client is
    // open, disconnect does nothing and the token is unchanged.
    this.disconnect(null);
    currentToken = token;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.melnodor.sb.operator.Operator#resumed()
   */
  @Override
  public void resumed() {

		// getAndSet lets only the first resumed run the startup connect. Later resumes reconnect
		// only when suspend kept a token, and that token is null after a Disconnect command or
		// when nothing was connected.
		if (firstResume.getAndSet(false)) {
			if (getConnectOnStartup() && !Util.isEmpty(getBotToken())) {
				this.connect(null, getBotToken());
			}
		}
		else if (currentToken != null) {
			//Reconnect if we had a valid connect token at suspension time (i.e., if we're not disconnect mode)
			this.connect(null, currentToken);
		}
  }

  /**
   * The MessageHandler will listen to the event associate with it and the send the output to
   * the associate port
   */
  private void addMessageHandlers() {
      // Registered on each new client before it connects. Each raw message is parsed with Gson,
      // and a message that is not a JSON object throws there before any handler runs.
      realTimeMessagingClient.addMessageHandler(message -> {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        //Check if the post was a success
        if (json.has("OK".toLowerCase())) {
         // A response with ok true is reported as a sent message and goes no further; with ok
         // false it falls through to the handlers.
         if (json.get("OK".toLowerCase()).getAsBoolean()) {
            statusPort.onStatus(LogLevel.INFO, true, null, STATUS_OK , new String[]{STATUS_FIELD_MESSAGE,"message sent successfully"});
            return;
         }
        }
        else if (json.has("ERROR".toLowerCase())) {
          // The error value must be an object holding a string msg and an integer code, both
          // copied into the status tuple.
          statusPort.onStatus(LogLevel.ERROR, true, null, STATUS_RESPONSE_ERROR , new String[]{STATUS_FIELD_MESSAGE,json.get("ERROR".toLowerCase()).getAsJsonObject().get(STATUS_FIELD_MSG).getAsString(),
              STATUS_FIELD_ERROR_CODE, ""+json.get("ERROR".toLowerCase()).getAsJsonObject().get(STATUS_FIELD_CODE).getAsInt()});
        }

        //TODO find a way to add this only if enable
        BaseHandler handler = new HelloHandler(statusPort);
        // A fresh HelloHandler is built for each message; the same JSON is then offered to every
        // enabled handler in the order typecheck used for the ports.
        handler.handle(json);

        if (enableMessage) {
          // Each handler's schema is reset from its assigned output port before it handles the
          // event.
          messageHandler.setSchema(getOutputSchema(messageHandler.outputPort));
          messageHandler.handle(json);
        }

        if (enableChannelCreate) {
          channelCreateHandler.setSchema(getOutputSchema(channelCreateHandler.outputPort));
          channelCreateHandler.handle(json);
        }

        if (enableChannelDelete) {
          channelDeleteHandler.setSchema(getOutputSchema(channelDeleteHandler.outputPort));
          channelDeleteHandler.handle(json);
        }

        if (enableChannelJoin) {
          channelJoinHandler.setSchema(getOutputSchema(channelJoinHandler.outputPort));
          channelJoinHandler.handle(json);
        }

        if (enableChannelLeft) {
          channelLeftHandler.setSchema(getOutputSchema(channelLeftHandler.outputPort));
          channelLeftHandler.handle(json);
        }

        if (enableUserTyping) {
          userTypingHandler.setSchema(getOutputSchema(userTypingHandler.outputPort));
          userTypingHandler.handle(json);
        }

        if (enableGroupJoin) {
          groupJoinHandler.setSchema(getOutputSchema(groupJoinHandler.outputPort));
          groupJoinHandler.handle(json);
        }

        if (enableGroupLeft) {
          groupLeftHandler.setSchema(getOutputSchema(groupLeftHandler.outputPort));
          groupLeftHandler.handle(json);
        }

        if (enableDirectMessageCreate) {
          dmCreateHandler.setSchema(getOutputSchema(dmCreateHandler.outputPort));
          dmCreateHandler.handle(json);
        }

        if (enableDirectMessageClose) {
          dmCloseHandler.setSchema(getOutputSchema(dmCloseHandler.outputPort));
          dmCloseHandler.handle(json);
        }

        if (enableMemberJoin) {
          memberJoinHandler.setSchema(getOutputSchema(memberJoinHandler.outputPort));
          memberJoinHandler.handle(json);
        }

        if (enableMemberLeft) {
          memberLeftHandler.setSchema(getOutputSchema(memberLeftHandler.outputPort));
          memberLeftHandler.handle(json);
        }

      });
  }

  /**
   * Accept a tuple to open or close a connection to Slack Real Time
   *
   * Required Field: String command = "Connect" or "Disconnect"
   * Optional Field: String botUserOAuthAccessToken
   * @param tuple Control tuple
   */
  @Override
  public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

    // A null or empty command becomes the empty string, which the next check reports as an input
    // error. The input port number is never read, since there is at most one input.
    String command = tuple.isNull("command") || Util.isEmpty(tuple.getString("command")) ? "" : tuple.getString("command");

    if (Util.isEmpty(command)) {
      statusPort.onStatus(LogLevel.ERROR,  true, null,STATUS_INPUT_ERROR, new String[]{STATUS_FIELD_INPUT_TUPLE, tuple.toString(),STATUS_FIELD_MESSAGE, "Missing valid command"});
      return;
    }

    // The command is trimmed and compared ignoring case, so " connect " opens a connection.
    if (command.trim().equalsIgnoreCase(CMD_CONNECT)) {
      // Fall back to the configured token when the tuple does not carry one
      String runtimeToken = tuple.getSchema().hasField("botUserOAuthAccessToken")
          && !tuple.isNull("botUserOAuthAccessToken")
          && !Util.isEmpty(tuple.getString("botUserOAuthAccessToken"))
          ? tuple.getString("botUserOAuthAccessToken")
          : getBotToken();
      // Neither the tuple's token field nor the configured token supplied a value, so no
      // connection is tried.
      if (Util.isEmpty(runtimeToken)) {
        statusPort.onStatus(LogLevel.ERROR,  true, null,STATUS_INPUT_ERROR, new String[]{STATUS_FIELD_MESSAGE, "Need valid OAuth token",STATUS_FIELD_INPUT_TUPLE, tuple.toString()});
        return;
      }
      // The chosen token is kept as currentToken only if this connect succeeds.
      connect(tuple, runtimeToken);

    } else if (command.trim().equalsIgnoreCase(CMD_DISCONNECT)) {
      // The tuple is passed along so the CLOSED status can show it.
      disconnect(tuple);
    } else {
      // Any other command is reported as an input error and otherwise ignored.
      statusPort.onStatus(LogLevel.ERROR,  true, null,STATUS_INPUT_ERROR, new String[]{STATUS_FIELD_INPUT_TUPLE, tuple.toString(),STATUS_FIELD_MESSAGE, "Valid commands are connect and disconnect"});
      return;
    }
  }

  /**
   * Open connection to Slack Real Time
   */
  public void connect(Tuple tuple, String token) {
    // Any open client is closed first, which also clears currentToken. The listener is added
    // before the client connects, so it is in place when the connection opens. currentToken is set
    // only when connect returns without throwing.
    try {
      // Each connect builds a new client, closing any client that is still open first.
      disconnect(null);
      this.realTimeMessagingClient = Slack.getInstance(SlackClient.slackConfig()).rtm(token);
      addMessageHandlers();
      // For the Input Tuple field, "Connect" marks a connect started by a control tuple; startup
      // and resume connects pass a null tuple and give the empty string.
      statusPort.onStatus(LogLevel.INFO,  true, null,STATUS_CONNECTING, new String[]{STATUS_FIELD_INPUT_TUPLE,(tuple==null)? "" :CMD_CONNECT });
      this.realTimeMessagingClient.connect();
      currentToken = token;
    } catch (IOException | DeploymentException | IllegalStateException e) {
      // Each caught failure is reported as INPUT ERROR with the exception message; the exception
      // is passed to the status port too.
      statusPort.onStatus(LogLevel.ERROR,  true, e,STATUS_INPUT_ERROR, new String[]{STATUS_FIELD_MESSAGE,e.getMessage(),STATUS_FIELD_INPUT_TUPLE, (tuple==null)? "" :CMD_CONNECT});
    }
  }

  /**
   * Disconnect from Slack Real Time
   */
  public void disconnect(Tuple tuple) {
    // Does nothing when no client is open. The client and currentToken are cleared only when the
    // client disconnects without an IOException; on failure both keep their values.
    if (this.realTimeMessagingClient != null) {
      try {
        this.realTimeMessagingClient.disconnect();
        this.realTimeMessagingClient = null;
        currentToken = null;
        statusPort.onStatus(LogLevel.INFO,  true, null,STATUS_CLOSED, new String[]{STATUS_FIELD_INPUT_TUPLE, (tuple==null)? "" :tuple.toString()});
      } catch (IOException e) {
        statusPort.onStatus(LogLevel.ERROR,  true, e,STATUS_INPUT_ERROR, new String[]{STATUS_FIELD_MESSAGE, e.getMessage(),STATUS_FIELD_INPUT_TUPLE,  (tuple==null)? "" :tuple.toString()});
      }
    }
  }

  /**
   * Returns null until some Slack adapter's init has registered the shared object; the cast
   * assumes whatever is stored under this name is a SlackSharedObject.
   */
  public SlackSharedObject getSharedObject() {
    return (SlackSharedObject)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("TibcoStreamBaseSlackSharedObject");
  }

  /**
   * Provide proposed input schemas
   */
  @Override
  public Schema[] getProposedInputSchemas(String mainName) {
    // The proposed control schema comes from SlackSchema, the same source typecheck validates
    // against.
    return SlackSchema.getProposedRealTimeMessagingInputAdapterInputSchemas(mainName);
  }
  
  /**
   * Checked with Util.isEmpty at the first resumed and as the fallback in processTuple.
   */
  public String getBotToken() {
    return botToken;
  }

  public void setBotToken(String botToken) {
    this.botToken = botToken;
  }

  /**
   * The event flags below are read by getPortCounts, typecheck and the message listener.
   */
  public boolean isMessage() {
    return enableMessage;
  }

  public void setMessage(boolean message) {
    this.enableMessage = message;

  }


  public boolean isChannelCreate() {
    return enableChannelCreate;
  }

  public void setChannelCreate(boolean channelCreate) {
    this.enableChannelCreate = channelCreate;
  }

  public boolean isChannelDelete() {
    return enableChannelDelete;
  }

  public void setChannelDelete(boolean channelDelete) {
    this.enableChannelDelete = channelDelete;
  }

  public boolean isChannelJoin() {
    return enableChannelJoin;
  }

  public void setChannelJoin(boolean channelJoin) {
    this.enableChannelJoin = channelJoin;
  }



  public boolean isChannelLeft() {
    return enableChannelLeft;
  }

  public void setChannelLeft(boolean channelLeft) {
    this.enableChannelLeft = channelLeft;
  }

  public boolean isUserTyping() {
    return enableUserTyping;
  }

  public void setUserTyping(boolean userTyping) {
    this.enableUserTyping = userTyping;
  }

  public boolean isGroupJoin() {
    return enableGroupJoin;
  }

  public void setGroupJoin(boolean groupJoin) {
    this.enableGroupJoin = groupJoin;
  }

  public boolean isGroupLeft() {
    return enableGroupLeft;
  }

  public void setGroupLeft(boolean groupLeft) {
    this.enableGroupLeft = groupLeft;
  }

  public boolean isDirectMessageCreate() {
    return enableDirectMessageCreate;
  }

  public void setDirectMessageCreate(boolean directMessageCreate) {
    this.enableDirectMessageCreate = directMessageCreate;
  }

  public boolean isDirectMessageClose() {
    return enableDirectMessageClose;
  }

  public void setDirectMessageClose(boolean directMessageClose) {
    this.enableDirectMessageClose = directMessageClose;

  }

  public boolean isMemberJoin() {
    return enableMemberJoin;
  }

  public void setMemberJoin(boolean memberJoin) {
    this.enableMemberJoin = memberJoin;
  }

  public boolean isMemberLeft() {
    return enableMemberLeft;
  }

  public void setMemberLeft(boolean memberLeft) {
    this.enableMemberLeft = memberLeft;
  }

  /**
   * Null while no client is open.
   */
  public RTMClient getRealTimeMessagingClient() {
    return realTimeMessagingClient;
  }

  /**
   * Read in init to build the runtime logger.
   */
  public LogLevel getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  /**
   * Consulted only by the first resumed.
   */
  public boolean getConnectOnStartup() {
    return connectOnStartup;
  }

  public void setConnectOnStartup(boolean val) {
    this.connectOnStartup = val;
  }

  /**
   * Decides whether getPortCounts adds the control input port and whether typecheck validates its
   * schema.
   */
  public void setEnableControl(boolean enableControl) {
    this.enableControl = enableControl;
  }

  /**
   * @return the enableControl setting
   */
  public boolean getEnableControl() {
    return this.enableControl;
  }



}
