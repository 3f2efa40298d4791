/*
 * Sends a text message to one IBM MQ queue and waits on another queue for the reply whose
 * correlation ID equals the sent message's ID, optionally draining both queues first. The
 * constructor only configures the connection factory; connect() opens the connection and the one
 * shared session, and send, receive and drain calls start the connection lazily on first use.
 * close() closes the open handles, then the session, then the connection. Every JMSException goes
 * through log_assert and becomes an AssertionError, so a broker failure ends the calling test
 * rather than returning an error value.
 */
package com.dranetor.test.rap;

import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueBrowser;
import com.ibm.mq.jms.MQQueueConnection;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.MQQueueReceiver;
import com.ibm.mq.jms.MQQueueSender;
import com.ibm.mq.jms.MQQueueSession;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Wraps one IBM MQ JMS connection with a single session. Each send, receive or drain closes the
 * previous sender, receiver, consumer or browser before it makes a new one for its queue, so at
 * most one of each is open at a time.
 */
public class MQ{

  public static final Logger log = Logger.getLogger(MQ.class);

  String host_name,
         queue_manager,
         inbound_queue,
         chanel_name;

  Integer port,
         transport_type;

  /**
   * Set by start() and cleared by close(); the send, receive and drain methods check it so
   * connection.start() runs once, and JMS consumers get no messages until the connection is
   * started.
   */
  Boolean started = false;

  /**
   * Milliseconds, so 10*1000 is a 10 second wait; used by the two-argument recv_msg and therefore
   * by every send_recv.
   */
  public int default_wait_time = 10*1000;

  /**
   * AssertionError is unchecked, so callers can turn a JMSException into a test failure without
   * declaring throws; control never returns normally from here.
   */
  public void log_assert(Exception e, String msg){
    log.error(msg);
    e.printStackTrace();
    throw new AssertionError(msg);
  }

  // jms handles

  public MQQueueConnectionFactory    factory;
  public MQQueueConnection           connection;
  public MQQueueSession              session;
  public MQQueueSender               sender = null ;
  public MQQueueBrowser              browser = null;
  public MQQueueReceiver             recv = null;
  public MessageConsumer             consumer = null ;

  public MQ(String host_name, Integer port, Integer transport_type, String queue_manager, String channel_name){
    setup(host_name, port, transport_type, queue_manager, channel_name);
  }

  /**
   * Only sets factory properties; nothing contacts the queue manager until connect().
   */
  public void setup(String host_name, Integer port, Integer transport_type, String queue_manager, String channel_name){
    log.debug("mq> setup: " + host_name + ":" + port + "@" + queue_manager + ":" + channel_name);
    try{
      factory = new MQQueueConnectionFactory();
      factory.setHostName(host_name);
      factory.setPort(port);

      factory.setTransportType(transport_type.intValue());

      factory.setQueueManager(queue_manager);
      factory.setChannel(channel_name);
    }catch(JMSException e){
      log_assert(e, "Can't setup JMS/MQ factory obj :" + e.getMessage());
    }
  }

  /**
   * The session is non-transacted with AUTO_ACKNOWLEDGE, so each message counts as consumed once
   * receive returns it. It needs connection, so it only works after connect() has set it.
   */
  public void start_session(){
    try{
      log.debug("> starting a new session");
      session = (MQQueueSession)connection.createQueueSession(false, MQQueueSession.AUTO_ACKNOWLEDGE);
    }catch(JMSException e){
      log_assert(e,"Can't start session : " + e.getMessage());
    }
  }

  public void close_session(){
    try{
      log.debug("> closing a session");
      session.close();
    }catch(JMSException e){
      log_assert(e, "Problem trying to close the session : " + e.getMessage());
    }
  }

  /**
   * Creates the connection and the session but does not start delivery; start() does that later
   * when a send or receive first needs it.
   */
  public void connect(){
    log.debug("mq> connecting...");
    try{
      connection = (MQQueueConnection)factory.createQueueConnection();
      start_session();
    }catch(JMSException e){
      log_assert(e,"Can't connect : " + e.getMessage());
    }
  }

  public void start(){
    log.debug("mq> starting connection ...");
    try{
      connection.start();
      started = true;
    }catch(JMSException e){
      log_assert(e,"Can't start a connection : " + e.getMessage());
    }
  }

  public MQQueue queue_handle(String queue_name){
    log.debug("mq> picking queue : " + queue_name);
    MQQueue queue;
    try{
      queue = (MQQueue)session.createQueue("queue:///" + queue_name);
      return queue;
    }catch(JMSException e){
      log_assert(e, "Can't create queue : " + e.getMessage());
    }
    return null;
  }

  /**
   * Returns the message ID assigned during send, which is why it is read after sender.send;
   * send_recv uses it as the correlation ID to wait for.
   */
  public String send_msg(MQQueue queue, String msg){
    if(!started){ start();}
    try{
      if(sender != null){sender.close();}
      sender = (MQQueueSender)session.createSender(queue);
      TextMessage message = session.createTextMessage(msg);
      sender.send(message);
      String id = message.getJMSMessageID();
      log.debug("mq> sent msg with msg id : " + id);
      // Only logged; this method never sets a correlation ID on the outgoing message.
      String mid = message.getJMSCorrelationID();
      log.debug("mq> sent correlation id : " + mid);
      return id;
    }catch(JMSException e){
      log_assert(e, "unable  to send message : " + e.getMessage());
      return null;
    }
  }

  /**
   * Builds a JMS message selector; an id of X gives "JMSCorrelationID = 'X'", so only replies
   * carrying that correlation ID are delivered to the receiver.
   */
  public String correlation_filter(String id){
    return "JMSCorrelationID = '" + id + "'";
  }

  /**
   * Blocks up to wait_time milliseconds for the first message matching filter and returns null on
   * timeout. A wait_time of 0 makes JMS receive wait indefinitely. The result is cast to
   * TextMessage, so any other message type fails the cast.
   */
  public Message recv_msg(MQQueue queue, String filter, int wait_time){
    if(!started){ start();}
    try{
      if(recv != null){ recv.close();}
      recv = (MQQueueReceiver)session.createReceiver(queue,filter);
      TextMessage msg = (TextMessage)recv.receive(wait_time);
      if (msg == null ) { log.error("mq > timeout");} else { log.error("mq > recv mesg");}
      return msg;
    }catch(JMSException e){
      log_assert(e, "unable  to receive message : " + e.getMessage());
      return null;
    }
  }
  public Message recv_msg(MQQueue queue, String filter){
    return recv_msg(queue, filter, default_wait_time);
  }

  /**
   * With cleanup set, both queues are emptied before the send. The reply is then chosen by the
   * selector, not by position in the queue, and the wait is the default 10 seconds.
   */
  public Message send_recv(MQQueue in, MQQueue out, String msg, boolean cleanup){
    if(cleanup){ cleanup(in); cleanup(out);}
    String id = send_msg(in, msg);
    return recv_msg(out, correlation_filter(id));
  }
  public Message  send_recv(MQQueue in, MQQueue out, String msg){
    return send_recv(in, out, msg, false);
  }
  /**
   * Resolves both names through queue_handle on every call, so connect() must already have run.
   */
  public Message  send_recv(String in, String out, String msg, boolean cleanup){
    MQQueue inq = queue_handle(in);
    MQQueue outq = queue_handle(out);
    return send_recv(inq, outq, msg, cleanup);
  }
  public Message send_recv(String in, String out, String msg){
    return send_recv(in, out, msg, false);
  }

  /**
   * receiveNoWait returns null as soon as no message is immediately available, which ends the
   * loop. Only messages already on the queue are removed; anything that arrives later stays.
   */
  public void cleanup(MQQueue queue){
    if(!started){ start();}
    log.debug("mq> cleaning up :" + queue.toString());
    try{
      if(consumer != null){consumer.close();}
      consumer = session.createConsumer(queue);
      Message msg = null;
      do{
        msg = consumer.receiveNoWait();
        if(msg != null){msg.acknowledge();}
      }while(msg != null);
    }catch(JMSException e){
      log_assert(e,"Problem trying to cleanup queue" + queue.toString() + ":" + e.getMessage());
    }
  }

  /**
   * Browses the queue and, while the browse shows any message, takes one with receiveNoWait and
   * browses again. The loop stops only when a fresh browse finds the queue empty.
   */
  public void consume_all(MQQueue queue){
    if(!started){ start();}
    log.debug("mq> consuming all msgs in :" + queue.toString());
    try{
      if(browser != null) { browser.close(); }
      browser = (MQQueueBrowser)session.createBrowser(queue);
      if(consumer != null){consumer.close();}
      consumer = session.createConsumer(queue);
      int numMsg = 1;

      Enumeration<?> queueMessages = browser.getEnumeration();

      if ( !queueMessages.hasMoreElements() ) {
          log.debug("MQ>  empty queue");
      }

      while ( queueMessages.hasMoreElements() ) {
          consumer.receiveNoWait();
          queueMessages = browser.getEnumeration();
          numMsg++;
      }
    }catch(JMSException e){
      log_assert(e,"Problem trying to consume all msgs from queue" + queue.toString() + ":" + e.getMessage());
    }
  }

  /**
   * Closes the producers and consumers first, then the session, then the connection. connect() has
   * to be called again before this object can be reused.
   */
  public void close(){
    log.debug("mq> closing");
    try{
      if(sender != null) { sender.close(); }
      if(recv != null) {  recv.close(); }
      if(consumer != null) { consumer.close(); }
      if(browser != null) { browser.close(); }
      close_session();
      connection.close();
      started = false;
    }catch(JMSException e){
     log_assert(e,"Problem trying to close connection : " + e.getMessage());
    }
  }

  public void destroy(){
    close();
  }

  /**
   * Example run: sets up basic console logging, connects, resolves an input and an output queue,
   * does one send_recv with cleanup, then closes.
   */
  public static void main(String [] args) throws Exception{

    BasicConfigurator.configure();

    String file = "data/in_tpl/CQQ-4-Quota Query_SSA_Missing B rec.txt";

    MQ jms = new MQ("mq-host.example",1424, 1, "QA_TST11", "QA_TST11.ABCD");

    String str = files.slurp(file);
    utils.say(str);
    jms.connect();
    MQQueue inq = jms.queue_handle("ABC.IN.INQ");
    MQQueue outq = jms.queue_handle("ABC.OUT.OUTQ");
    jms.send_recv(inq, outq, str, true);
    jms.close();
  }
}
