package anon.tor.ordescription;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The TOR directory authority object, including the TOR
 *  directory protocol machinery for obtaining router
 *  lists from the network.  A list of network addr/port
 *  destinations is obtained from the source, and will
 *  be updated from the network on request.  A set of
 *  named keyword attributes from the issued directory
 *  document is returned.  Routers mentioned in the
 *  directory are returned in an ORDirEntry vector.
 * <p><b>Basic interface</b>:<br>
 * <table border=1>
 * <tr><th><b>method
 *  <th><b>function
 *  <th><b>example
 *  <th><b>note
 * <tr><td><tt>needs_update()
 *  <td>check current age vs update policy
 *  <td><tt>if(ora.needs_update()) { ora.update(500000); }
 *  <td>
 * <tr><td><tt>update(long)
 *  <td>force update
 *  <td><tt>ora.update(500000);
 *  <td>
 * <tr><td><tt>matches(ORDirAuthorityLocation)
 *  <td>match location
 *  <td><tt>ora.matches(loc);
 *  <td>
 * <tr><td><tt>getFingerprint()
 *  <td>router fingerprint
 *  <td><tt>ora.getFingerprint();
 *  <td>
 * <tr><td><tt>getMirrorDirPort()
 *  <td>get authority mirror
 *  <td><tt>ora.getMirrorDirPort();
 *  <td>
 * <tr><td><tt>getStatusURL()
 *  <td>authority status URL
 *  <td><tt>ora.getStatusURL();
 *  <td>
 * <tr><td><tt>getAllRoutersURL(boolean)
 *  <td>router document URL
 *  <td><tt>ora.getAllRoutersURL(true);
 *  <td>
 * <tr><td><tt>getAttribute(String)
 *  <td>get document element
 *  <td><tt>ora.getAttribute("dir-options");
 *  <td>
 * <tr><td><tt>has_option(String)
 *  <td>test document option
 *  <td><tt>ora.has_option("Exec");
 *  <td>
 * <tr><td><tt>numORDirEntries()
 *  <td>number of routers
 *  <td><tt>ora.numORDirEntries();
 *  <td>
 * <tr><td><tt>getORDirEntry(int)
 *  <td>get specific router
 *  <td><tt>ora.getORDirEntry(0);
 *  <td>
 * <tr><td><tt>getORDirEntries()
 *  <td>all routers
 *  <td><tt>Vector v = ora.getORDirEntries();
 *  <td>
 * <tr><td><tt>getORDirEntries(String)
 *  <td>flagged routers
 *  <td><tt>Vector v = ora.getORDirEntries("Running");
 *  <td>
 * <tr><td><tt>getFullORDirEntries(long,String[],int)
 *  <td>updated flagged
 *  <td><tt>Vector v = ora.getFullORDirEntries(500000,"Exit Running".split(" "),2);
 *  <td>first request full routers document
 * <tr><td><tt>getFullORDirEntries(long)
 *  <td>updated all
 *  <td><tt>Vector v = ora.getFullORDirEntries(500000);
 *  <td>first request full routers document
 * </table>
 *
 * @see ORDirEntry
 */
public class ORDirAuthority extends ORBase implements ORDirAuthorityAttributes
{

  public static final String version_string =
    "$Id: ORDirAuthority.java,v 1.6 2007/04/10 17:41:53 devuser Exp $";

  public static long DefaultDocumentReloadAge    = 1800000L; // milliseconds

  public static long DefaultDocumentReloadSupressAge = 10*60000L; // milliseconds

  public static String MissingKeywordException   =
     "Missing required keyword for document: ";

  protected Hashtable attributes;
  protected long doc_reload_age;
  protected long doc_reload_supress;
  protected int estimated_size_routers;
  protected int estimated_size_status;
  protected boolean full_pull;
  protected Hashtable keywords;
  protected Vector mirrors;
  protected ORDirEntry mirrors_last;
  protected SecureRandom random;
  protected Vector router_list;
  protected ORDirAuthorityLocation source;
  protected long time_of_attempt;
  protected long time_of_publication;
  protected long time_of_receipt;

  private ORDirAuthority()
   {
   }

  /**
   * Constructor: with attribute parameter string for update
   *  controls and default update behavior.
   * @param name       the authority nickname
   * @param host       the authority host
   * @param port       the directory port on the host
   * @param params     controls and settings as name=value
   *   pairs, comma-separated
   */
  public ORDirAuthority(String name, String host, int port, String params)
   {
     this(new ORDirAuthorityLocation(name,host,port),params);
   }

  /**
   * Constructor: with default authority source location
   * @param source   authority source for nickname and dir-port
   */
  public ORDirAuthority(ORDirAuthorityLocation source)
   {
     this(source,null);
   }

  /**
   * Constructor: with explicit authority source location
   * @param source   authority source for nickname and dir-port
   * @param params   optional controls and settings
   */
  public ORDirAuthority(ORDirAuthorityLocation source, String params)
   {
     attributes = new Hashtable();
     doc_reload_age = DefaultDocumentReloadAge;
     doc_reload_supress = DefaultDocumentReloadSupressAge;
     estimated_size_routers = 65536;
     estimated_size_status   = 65536;
     full_pull = true;
     keywords = null;
     mirrors = null;
     mirrors_last = null;
     random = new SecureRandom();
     router_list = null;
     this.source = source;
     time_of_attempt = 0;
     time_of_publication = 0;
     time_of_receipt = 0;
     set_params(params);
   }

  /**
   * Set a configuration parameter. See setting names with
   *  the following equivalent paramter names.
   * @param name    name of the parameter
   * @param value   string value.
   */
  public void set_param(String name, String value)
   {
     if(name.equals("doc_reload_age"))
      {
        doc_reload_age = ParseLong(value,doc_reload_age);
      }
	  else if(name.equals("doc_reload_supress"))
      {
        doc_reload_supress = ParseLong(value,doc_reload_supress);
      }
     else 
      {
        super.set_param(name,value);
      }
   }

  /**
   * True if the object needs to be updated.  False otherwise.
   */
  public boolean needs_update()
   {
     boolean ret_val = true;
     if(router_list != null)
      {
        long now = GetCurrentTime();
        long time_of_renewal = time_of_publication + doc_reload_age;
        ret_val = (time_of_renewal <= now);
        if(ret_val == true)
         {
           long latest = time_of_receipt;
           if(latest < time_of_attempt) latest = time_of_attempt;
           ret_val = ((latest + doc_reload_supress) <= now);
         }
      }
     return ret_val;
   }

  /**
   * Try to update the router information from the authority directory.
   * @param timeout    max time to wait
   * @return status as singleton string: "Request timed-out.",
   *  "Request not found.", "No errors detected.", or other.
   */
  public String update(long timeout)
   {
     return update(timeout,true);
   }

  /**
   * Try to update the router information from the authority directory.
   * @param timeout    max time to wait
   * @param use_mirror true to use a random authority mirror, false for authority
   * @return status as singleton string: "Request timed-out.",
   *  "Request not found.", "No errors detected.", or other.
   */
  public String update(long timeout, boolean use_mirror)
   {
     String status = "No errors detected.";
     time_of_attempt = GetCurrentTime();
     try
      {
        Hashtable params = new Hashtable();
        Vector  routers = new Vector();
        String url = getStatusURL(use_mirror);
        ORDirRequest request = new ORDirRequest(url,estimated_size_status);
          request.waitFor(timeout);
        String content = request.getContent();
        if(content == null)
         {
           String request_status = request.getKnownStatus();
           log_error("Request failed: "+request_status+" for "+url);
           if(request_status == "Request timed-out")
            {
              status = "Request timed-out.";
            }
           else if(request_status == "Request not found")
            {
              status = "Request not found.";
            }
           else if((request_status == "Content decode failure")
                    || (request_status == "Request empty"))
            {
              status = "Invalid status document or parse failure.";
            }
           else
            {
              status = "Invalid URL request.";
            }
         }
        else
         {
           status = parseStatusDocument(content,params,routers);
         }
        if(status == "No errors detected.")
         {
           status = mergeStatus(params,routers);
        }
        if(status == "No errors detected.")
         {
            log("Updated document router count: "
                 +router_list.size()+" at "+time_of_receipt+" via "+url);
         }
      }
     catch(Throwable t)
      {
         log(t);
         status = "Failure by thrown exception.";
      }
     synchronized(this)
      {
        if((status != "No errors detected.") && (mirrors_last != null))
         {
           mirrors.remove(mirrors_last);
           mirrors_last = null;
          }
      }
     return status;
   }

  /**
   * True if this directory authority matches the test location.
   * @param loc the test location
   */
  public synchronized boolean matches(ORDirAuthorityLocation loc)
   {
     return source.matches(loc);
   }

  /**
   * The fingerprint value from the authority descriptor
   *  entry.
   */
  public synchronized String getFingerprint()
   {
     String ret_val = null;
     if(keywords != null)
      {
        Object o = keywords.get("fingerprint");
        if(o != null)
         {
           ret_val = o.toString();
         }
      }
     return ret_val;
   }

  /**
   * A V2Dir of a randomly selected by this authority
   *  officially reachable routers.
   * @return randomly selected host:port for mirror.
   */
  public synchronized String getMirrorDirPort()
   {
     String ret_val = null;
     if(mirrors != null)
      {
       for(int num = mirrors.size(); num > 0; --num)
        {
          int index = random.nextInt(num);
          ORDirEntry entry = (ORDirEntry) mirrors.get(index);
          String hp = entry.host_port();
          if(hp != null)
           {
             mirrors_last = entry;
             ret_val = hp;
             break;
           }
          mirrors.remove(index);
        }
      }
     return ret_val;
   }

  /**
   * A randomly selected URL to request the current
   *  authority.  The last randomly selected
   *  mirror is expected to be used imminently
   */
  public synchronized String getStatusURL()
   {
     return getStatusURL(true);
   }

  /**
   * A randomly selected URL to request the current
   *  authority.  The last randomly selected
   *  mirror is expected to be used imminently
   * @param use_mirror true to use a random authority mirror, false for authority
   */
  public synchronized String getStatusURL(boolean use_mirror)
   {
     // http://host:dirport/tor/status/authority.z
     // http://IPaddr:dirport/tor/status/fp/FINGERPRINT

     String ret_val = "http://"+source.host_port()+"/tor/status/authority.z";
     if(use_mirror)
      {
        String fingerprint = getFingerprint();
        if(fingerprint != null)
         {
           String dirport = getMirrorDirPort();
           if(dirport != null)
            {
              ret_val = "http://"+dirport+"/tor/status/fp/"+fingerprint+".z";
            }
         }
      }
     return ret_val;
   }

  /**
   * The URL of the full router descriptors document.
   * @param use_mirror true to use the last selected mirror, false for authority
   */
  public synchronized String getAllRoutersURL(boolean use_mirror)
   {
     String ret_val = "http://";
     if(use_mirror && (mirrors_last != null))
      {
        ret_val = ret_val + mirrors_last.host_port();
      }
     else
      {
        ret_val = ret_val + source.host_port();
      }
     return ret_val + "/tor/server/all.z";
   }

  public synchronized String toString()
   {
     if(source == null) return super.toString();
     String ret_val = source.toString();
     if(router_list != null)
      {
        ret_val = ret_val + ",routers=" + router_list.size();
      }
     return ret_val;
   }

  protected int improve_estimate(String content, int estimate)
   {
     // Content is compressed, so we don't know until we
     // do a round of IO the size for a compressed retrieval.
     // We adjust the estimate toward the previous experience
     int len = content.length();
     len = len | 0x3ff;
     len = len + 1;
     if(estimate < len) estimate = len;
     return estimate;
   }

  protected String parseStatusDocument(String content,
		                                 Hashtable params, Vector routers)
   {
     String ret_val = "Invalid status document or parse failure.";
     try
      {
        estimated_size_status = improve_estimate(content,estimated_size_status);
        ORDocumentParser parser =
             new ORDocumentParser(content,ORDA_Keywords);
        boolean saw_router = false;
        boolean saw_dir_sig = false;
        ORDirEntry router = null;
        String signed_text = null;
        ORDocumentElement signing_key = null;
        ORDocumentElement signature = null;
        ORDocumentElement element = parser.next();
        for(; element != null; element = parser.next())
         {
           if(saw_dir_sig == true)
            {
              log_error("Content after directory-signature: "+element);
              saw_dir_sig = false;
              break;
            }
           else if(element.keyword == "directory-signature")
            {
              signed_text = parser.textFrom(0);
              element.object_data = parser.nextObject(element);
              signature = element;
              saw_dir_sig = true;
              // directory-signature NL [At start, at end]
              // -----BEGIN SIGNATURE-----
              // .. base-64 encoded signature ...
              // -----END SIGNATURE-----
            }
           else if(element.keyword == "dir-signing-key")
            {
              element.object_data = parser.nextObject(element);
              signing_key = element;
            }
           else if(element.keyword == "r")
            {
               if(router != null)
                {
                   routers.add(router);
                }
               saw_router = true;
               router = parseRouterEntry(element);
               log_document(element);
               continue;
            }
           else if(element.keyword == "s")
            {
               if(router == null)
                {
                  log_error("Router flags without router: "+element);
                  break;
                }
               router.m_status = element.wsArguments(ORDA_StatusFlags,
                                                      "status flags");
               routers.add(router);
               router = null;
               log_document(element);
               continue;
            }
           else if(saw_router)
            {
               log_error("Preamble content after first router entry: "+element);
               break;
            }
           log_document(element);
           Object o = params.get(element.keyword);
           if(o != null)
            {
              log_error("Duplicate keyword: "+element);
              break;
            }
           params.put(element.keyword,parseStatusAttribute(element));
         }
         // end of document checks
        if(router != null)
         {
           routers.add(router);
         }
        if(saw_dir_sig == true)
         {
           for(int i = 0; i < ORDA_Keywords.length; ++i)
            {
              Object o = params.get(ORDA_Keywords[i]);
              if(o == null)
               {
                 log_error("Missing keyword: "+ORDA_Keywords[i]);
                 saw_dir_sig = false;
               }
              if(ORDA_Keywords[i] == "directory-signature") break;
            }
           if(has_option(params,"Versions"))
            {
              if(params.get("client-versions") == null)
               {
                 log_error("Missing keyword: client-versions");
                 saw_dir_sig = false;
               }
              if(params.get("server-versions") == null)
               {
                 log_error("Missing keyword: server-versions");
                 saw_dir_sig = false;
               }
            }
           // The dir-signing-key must be the key of the fingerprint
           //   asked for, and must sign the document
           String fingerprint = String.valueOf(params.get("fingerprint"));
           String known = getFingerprint();
           if((saw_dir_sig == true)
               && ! (fingerprint.equalsIgnoreCase(signing_key.getKeyFingerprint().toString())
                      && ((known == null) || known.equalsIgnoreCase(fingerprint))
                      && signing_key.verifies(signed_text,signature)))
            {
              log_error("Directory signature check failed: "+signature);
              saw_dir_sig = false;
            }
           if(saw_dir_sig == true)
            {
              ret_val = "No errors detected.";
            }
           parser.log_summary();
         }
      }
     catch(ORDocumentInvalid t)
      {
         log(t);
         ret_val = "Invalid status document or parse failure.";
      }
     catch(Throwable t)
      {
         log(t);
         ret_val = "Failure by thrown exception.";
      }
     return ret_val;
   }

  protected synchronized Object parseStatusAttribute(ORDocumentElement element)
                                                       throws ORDocumentInvalid
   {
     Object ret_val = null;
     if(element.keyword == "dir-source")
      {
        element.wsArguments(3);
        ret_val = new ORDirAuthorityLocation(element.argGet(0),
                              element.argGet(1),
                              ORDocumentParser.ParseInt("dir port",element.argGet(2))
                           );
      }
     else if(element.keyword == "published")
      {
        ret_val = ORDocumentParser.ParseDate(element);
      }
     else if(element.keyword == "dir-options")
      {
        Vector v = element.wsArguments(ORDA_DirOptions);
        if(v == null) v = new Vector();
        ret_val = v;
      }
     else if((element.keyword == "client-versions")
               || (element.keyword == "server-versions"))
      {
        Vector v = element.commaArguments();
        if(v == null) v = new Vector();
        ret_val = v;
      }
     else if(element.object_data != null)
      {
        if(element.arguments == null)
         {
           ret_val = element.object_data;
         }
        else
         {
           ret_val = element;
         }
      }
     else if(element.arguments != null)
      {
        ret_val = element.arguments;
      }
     else
      {
        ret_val = element;
      }
     return ret_val;
   }

  protected synchronized ORDirEntry parseRouterEntry(ORDocumentElement element)
                                                   throws ORDocumentInvalid
   {
     element.wsArguments(8,"router");
     ORDirEntry ret_val = new ORDirEntry();
     ret_val.m_nickname = element.argGet(0);
     // Cannonical nickname
     // MaybeName(also as router alias)
     ret_val.m_fingerprint = element.argParseBase64Fingerprint(1,"fingerprint");
     // OptionalDigest (may be not use fingerprint as equivalent)
     ret_val.m_descriptor_hash = element.argGet(2);
     // PublicationTime
     ret_val.m_pub_time = element.argParseDateMillisec(3,4,"pub time");
     // IP
     ret_val.m_address = element.argGet(5);
     // ORPort
     ret_val.m_port = element.argParseInt(6,"port");
     // DirPort
     ret_val.m_dir_port = element.argParseInt(7,"dir port");

     return ret_val;
   }

  protected synchronized String mergeStatus(Hashtable params, Vector routers)
   {
     long published = ((Date) params.get("published")).getTime();
     if(time_of_publication >= published)
      {
        return "Status document less recent than current.";
      }

     ORDirAuthorityLocation loc =
               (ORDirAuthorityLocation) params.get("dir-source");
     if(! loc.matches(source))
      {
        // TBD: multi-authority mapping
        log_warning("Directory authority location mismatch: "+loc);
      }

     if(router_list == null)
      {
        router_list = routers;
      }
     else
      {
        Iterator iter = routers.iterator();
        while(iter.hasNext())
         {
           ORDirEntry entry = (ORDirEntry) iter.next();
           mergeORDirEntry(entry);
         }
      }
     keywords = params;
     mirrors = getORDirEntries("V2Dir"); 

     time_of_publication = published;
     time_of_receipt = GetCurrentTime();
     return "No errors detected.";
   }

  protected synchronized void mergeORDirEntry(ORDirEntry entry)
   {
     if(router_list == null)
      {
        router_list = new Vector();
        router_list.add(entry);
      }
     else
      {
        ORDirEntry found = findORDirEntry(entry);
        if(found != null)
         {
           found.merge(entry);
         }
        else
         {
           router_list.add(entry);
         }
      }
   }

  public synchronized ORDirEntry findORDirEntry(ORDirEntry entry)
   {
     ORDirEntry ret_val = null;
     if(entry.m_fingerprint != null)
      {
        ret_val = findORDirEntry(entry.m_fingerprint);
      }
     if(ret_val == null)
      {
        if((entry.m_nickname != null) && (entry.m_address != null))
         {
           ret_val = findORDirEntryByNameAndAddress(entry.m_nickname,
                                                    entry.m_address);
           if(ret_val != null)
            {
              if((ret_val.m_fingerprint != null) &&
                 (ret_val.m_fingerprint.m_fingerprint != null))
               {
                 // There should be a fingerprint match
                 //   since the nickname and address match
                 log_warning("Nickname and address match found for "
                               +entry+" is "+ret_val);
               }
            }
         }
      }
     return ret_val;
   }

  public synchronized ORDirEntry findORDirEntry(ORFingerprint fingerprint)
   {
     ORDirEntry ret_val = null;
     if(router_list != null)
      {
        ret_val = findORDirEntry(fingerprint,
                                        router_list.iterator()
                                      );
      }
     return ret_val;
   }

  public synchronized ORDirEntry findORDirEntryByName(String nickname)
   {
     ORDirEntry ret_val = null;
     if(router_list != null)
      {
        ret_val = findORDirEntryByName(nickname,router_list.iterator());
      }
     return ret_val;
   }

  public synchronized ORDirEntry findORDirEntryByAddress(String address)
   {
     ORDirEntry ret_val = null;
     if(router_list != null)
      {
        ret_val = findORDirEntryByAddress(address,router_list.iterator());
      }
     return ret_val;
   }

  public synchronized ORDirEntry findORDirEntryByNameAndAddress(
                                    String nickname, String address)
   {
     ORDirEntry ret_val = null;
     if(router_list != null)
      {
        ret_val = findORDirEntryByNameAndAddress(nickname,address,
                                                    router_list.iterator()
                                                 );
      }
     return ret_val;
   }

  public static ORDirEntry findORDirEntry(
                              ORFingerprint fingerprint,
                              Iterator iter)
   {
     ORDirEntry ret_val = null;
     if(iter != null)
      {
        while(iter.hasNext())
         {
           Object o = iter.next();
           if((o != null) && (o instanceof ORDirEntry))
            {
              ORDirEntry entry = (ORDirEntry) o;
              if(entry.matches(fingerprint))
               {
                 ret_val = entry;
                 break;
               }
            }
         }
      }
     return ret_val;
   }

  public static ORDirEntry findORDirEntryByName(
                             String nickname,
                             Iterator iter)
   {
     ORDirEntry ret_val = null;
     if(iter != null)
      {
        while(iter.hasNext())
         {
           Object o = iter.next();
           if((o != null) && (o instanceof ORDirEntry))
            {
              ORDirEntry entry = (ORDirEntry) o;
              if(nickname.equals(entry.m_nickname))
               {
                 ret_val = entry;
                 break;
               }
            }
         }
      }
     return ret_val;
   }

  public static ORDirEntry findORDirEntryByAddress(
                             String address,
                             Iterator iter)
   {
     ORDirEntry ret_val = null;
     if(iter != null)
      {
        while(iter.hasNext())
         {
           Object o = iter.next();
           if((o != null) && (o instanceof ORDirEntry))
            {
              ORDirEntry entry = (ORDirEntry) o;
              if(address.equals(entry.m_address))
               {
                 ret_val = entry;
                 break;
               }
            }
         }
      }
     return ret_val;
   }

  public static ORDirEntry findORDirEntryByNameAndAddress(
                             String nickname, String address,
                             Iterator iter)
   {
     ORDirEntry ret_val = null;
     if(iter != null)
      {
        while(iter.hasNext())
         {
           Object o = iter.next();
           if((o != null) && (o instanceof ORDirEntry))
            {
              ORDirEntry entry = (ORDirEntry) o;
              if(nickname.equals(entry.m_nickname)
                   && address.equals(entry.m_address)
                )
               {
                 ret_val = entry;
                 break;
               }
            }
         }
      }
     return ret_val;
   }

  public synchronized int numORDirEntries()
   {
     int ret_val = 0;
     if(router_list != null)
      {
        ret_val = router_list.size();
      }
     return ret_val;
   }

  /**
   * Number router entries with each status flag.
   * @return the count of entries per flag
   */
  public synchronized int[] numORDirEntriesByFlag()
   {
     return NumORDirEntriesByFlag(router_list,ORDA_StatusFlags);
   }

  /**
   * Number router entries with each named flag.
   * @param flags names of the flags
   * @return the count of entries per flag
   */
  public synchronized int[] numORDirEntriesByFlag(String [] flags)
   {
     return NumORDirEntriesByFlag(router_list,flags);
   }

  /**
   * Number router entries with each named flag.
   * @param list  the router entries
   * @param flags names of the flags
   * @return the count of entries per flag
   */
  public static int[] NumORDirEntriesByFlag(List list, String [] flags)
   {
     int [] ret_val = new int[flags.length];
     for(int i = 0; i < flags.length; ++i)
      {
        ret_val[i] = 0;
      }
     if(list != null)
      {
        Iterator iter = list.iterator();
        while(iter.hasNext())
         {
           ORDirEntry entry = (ORDirEntry) iter.next();
           for(int i = 0; i < flags.length; ++i)
            {
              if(entry.has_flag(flags[i]))
               {
                 ++ ret_val[i];
               }
            }
         }
      }
     return ret_val;
   }

  /**
   * Get specific ORDirEntry by index.
   * @param index the index number.
   */
  public synchronized ORDirEntry getORDirEntry(int index)
   {
     ORDirEntry ret_val = null;
     if(router_list != null)
      {
        ret_val = (ORDirEntry) router_list.get(index);
      }
     return ret_val;
   }

  /**
   * All the router directory entries.  The actual objects.
   */
  public synchronized Vector getORDirEntries()
   {
     Vector ret_val = null;
     if(router_list != null)
      {
        ret_val = (Vector) router_list.clone();
      }
     return ret_val;
   }

  /**
   * Router directory entries with indicated flag.
   * @param flag   the flag name
   */
  public synchronized Vector getORDirEntries(String flag)
   {
     String [] flags = new String[1];
     flags[0] = flag;
     return getORDirEntries(flags,flags.length);
   }

  /**
   * Router directory entries with all of the indicated flags.
   * @param flags   the flag names
   */
  public synchronized Vector getORDirEntries(String [] flags)
   {
     return getORDirEntries(flags,flags.length);
   }

  /**
   * Router directory entries with at least 'num_must'
   *   of the indicated flags.
   * @param flags   the flag names
   * @param num_must   the number of flags that must match
   */
  public synchronized Vector getORDirEntries(String [] flags, int num_must)
   {
     Vector ret_val = null;
     if(router_list != null)
      {
        Iterator iter = router_list.iterator();
        while(iter.hasNext())
         {
           ORDirEntry entry = (ORDirEntry) iter.next();
           int count = 0;
           for(int i = 0; (i < flags.length) && (count < num_must); ++i)
            {
              if(entry.has_flag(flags[i]))
               {
                 ++count;
               }
            }
           if(count >= num_must)
            {
              if(ret_val == null)
               {
                 ret_val = new Vector();
               }
              ret_val.add(entry);
            }
         }
      }
     return ret_val;
   }

  /**
   * Try to update the full router information from the authority directory.
   * @param timeout    max time to wait
   * @return status as singleton string: "Request timed-out.",
   *  "Request not found.", "No errors detected.", or other.
   */
  public String updateFullORDirEntries(long timeout)
   {
     return updateFullORDirEntries(timeout,true);
   }

  /**
   * Try to update the full router information from the authority directory.
   * @param timeout    max time to wait
   * @param use_mirror true to use a random authority mirror, false for authority
   * @return status as singleton string: "Request timed-out.",
   *  "Request not found.", "No errors detected.", or other.
   */
  public String updateFullORDirEntries(long timeout, boolean use_mirror)
   {
     String status = "No errors detected.";
     try
      {
        if(full_pull == true)
         {
           String url = getAllRoutersURL(use_mirror);
           ORDirRequest request = new ORDirRequest(url,estimated_size_routers);
             request.waitFor(timeout);
           String content = request.getContent();
           if(content == null)
            {
              String request_status = request.getKnownStatus();
              log_error("Request failed: "+request_status+" for "+url);
              if(request_status == "Request timed-out")
               {
                 status = "Request timed-out.";
               }
              else if(request_status == "Request not found")
               {
                 status = "Request not found.";
               }
              else if((request_status == "Content decode failure")
                       || (request_status == "Request empty"))
               {
                 status = "Invalid status document or parse failure.";
               }
              else
               {
                 status = "Invalid URL request.";
               }
            }
           else
            {
              status = parseAllRouterDocuments(content);
            }
         }
        else
         {
           // TBD: pull individual entries
           log_error("TBD");
         }
      }
     catch(Throwable t)
      {
         log(t);
         status = "Failure by thrown exception.";
      }
     return status;
   }

  protected String parseAllRouterDocuments(String content)
   {
     String ret_val = "No errors detected.";
     try
      {
        estimated_size_routers = improve_estimate(content,estimated_size_routers);
        ORDocumentParser parser =
              new ORDocumentParser(content,ORDA_RDKeywords);
        Vector list = null;
        ORDirEntry router = parseRouterDocument(parser);
        for(; router != null; router = parseRouterDocument(parser))
         {
           if(router.m_fingerprint != null)
            {
               if(list == null) list = new Vector();
               list.add(router);
            }
         }
        if(list != null)
         {
           long no_entry_count    = 0;
           long failed_merge_count = 0;
           for(Iterator iter = list.iterator(); iter.hasNext(); )
            {
               router = (ORDirEntry) iter.next();
               ORDirEntry list_entry = findORDirEntry(router);
               if(list_entry == null)
                {
                  ++no_entry_count;
                  log("Unable to find router entry for: "+router);
                }
               else if(! list_entry.merge(router))
                {
                  ++failed_merge_count;
                  log("Did not merge entry for "+router+" into "+list_entry);
                }
            }
           if(no_entry_count > 0)
            {
              log_warning("Unable to find router entries for "
                                +no_entry_count+" out of "+list.size());
            }
           if(failed_merge_count > 0)
            {
              log_warning("Failed to merge router entries for "
                               +failed_merge_count+" out of "+list.size());
            }
         }
      }
     catch(ORDocumentInvalid t)
      {
         log(t);
         ret_val = "Invalid status document or parse failure.";
      }
     catch(Throwable t)
      {
         log(t);
         ret_val = "Failure by thrown exception.";
      }
     return ret_val;
   }

  protected ORDirEntry parseRouterDocument(ORDocumentParser parser)
                                             throws ORDocumentInvalid
   {
     ORDocumentElement element = parser.next();
     if(element == null) return null;
     int first = parser.element_line;
     log_document(element);

     if(element.keyword != "router")
      {
        throw new ORDocumentInvalid("Unrecognized keyword in document: "
                                       +element.keyword);
      }
     ORDirEntry ret_val = new ORDirEntry();
     element.wsArguments(5);
     ret_val.m_nickname = element.argGet(0);
     ret_val.m_address = element.argGet(1);
     ret_val.m_port = element.argParseInt(2,"port");
     ret_val.m_socks_port = element.argParseInt(3,"socks port");
     ret_val.m_dir_port = element.argParseInt(4,"dir port");
     ret_val.m_params = new Hashtable();
     ret_val.m_needs_update = false;

     ret_val.m_params.put(element.keyword,parseRouterAttribute(element));
     for(element = parser.next(); (element != null) &&
            (element.keyword != "router-signature");
               element = parser.next()
        )
      {
        if((element.keyword == "onion-key")
             || (element.keyword == "signing-key"))
         {
           element.object_data = parser.nextObject(element);
         }
        if((element.keyword == "accept") || (element.keyword == "reject"))
         {
           log_document(element);
           // accept and reject patterns are kept in one ordered list
           Object o = ret_val.m_params.get("accept");
           Vector v = null;
           if((o != null) && (o instanceof Vector))
            {
              v = (Vector) o;
            }
           else
            {
              v = new Vector();
            }
           v.add(parseRouterAttribute(element));
           ret_val.m_params.put("accept",v);
         }
        else
         {
           log_document(element);
           Object prev = ret_val.m_params.put(element.keyword,
                                              parseRouterAttribute(element)
                                             );
           if(prev != null)
            {
              if(routerParamRequired(element.keyword))
               {
                 throw new ORDocumentInvalid("Invalid duplicate item: "
                                                +element+" previous: "+prev);
               }
              log_warning("Duplicate item: "+element+" previous: "+prev);
            }
         }
      }
     if(element == null)
      {
        throw new ORDocumentInvalid(MissingKeywordException
                                       +"router-signature");
      }
     else /* element.keyword == "router-signature" by the loop exit */
      {
        element.object_data = parser.nextObject(element);
        log_document(element);
        ret_val.m_params.put(element.keyword,parseRouterAttribute(element));
      }
     for(int i = 0; i < ORDA_RDKeywords.length; ++i)
      {
        Object o = ret_val.m_params.get(ORDA_RDKeywords[i]);
        if(o == null)
         {
           throw new ORDocumentInvalid(MissingKeywordException+ORDA_RDKeywords[i]
                                          +" entry: "+element);
         }
        if(ORDA_RDKeywords[i] == "router-signature") break;
      }
     // The signing-key must sign the descriptor and be the key of its fingerprint
     ORDocumentElement signing_key =
              (ORDocumentElement) ret_val.m_params.get("signing-key");
     Object fingerprint = ret_val.m_params.get("fingerprint");
     if(! (((fingerprint == null) || fingerprint.equals(signing_key.getKeyFingerprint()))
            && signing_key.verifies(parser.textFrom(first),element)))
      {
        throw new ORDocumentInvalid("Router signature check failed: "+element
                                       +" for "+ret_val);
      }

     // We store some keyword entries in explicit form
     // Ensure we have the mandatory keywords
     ret_val.m_fingerprint = (ORFingerprint) ret_val.m_params.get("fingerprint");
     if(ret_val.m_fingerprint == null)
      {
        log_warning("OR descriptor has no fingerprint: "+ret_val);
      }
     Date pub = (Date) ret_val.m_params.get("published");
     if(pub == null)
      {
        throw new ORDocumentInvalid(MissingKeywordException+"published"
                                     +" entry: "+ret_val);
      }
     ret_val.m_pub_time = pub.getTime();
     //Get cannonical Base64 coded public keys
     ret_val.getBase64PublicKey("onion-key");
     ret_val.getBase64PublicKey("signing-key");

     return ret_val;
   }

  protected boolean routerParamRequired(String keyword)
   {
     for(int i = 0; i < ORDA_RDKeywords.length; ++i)
      {
        if(ORDA_RDKeywords[i] == keyword)
         {
           return true;
         }
        if(ORDA_RDKeywords[i] == "router-signature") break;
      }
     return false;
   }

  protected synchronized Object parseRouterAttribute(ORDocumentElement element)
                                                     throws ORDocumentInvalid
   {
     Object ret_val = null;
     if(element.keyword == "fingerprint")
      {
        ret_val = element.argsParseBase16Fingerprint();
      }
     else if(element.keyword == "published")
      {
        ret_val = element.argsParseDate();
      }
     else if((element.keyword == "accept") || (element.keyword == "reject"))
      {
        ret_val = new ORDirExitPattern(element);
      }
     else
      {
        ret_val = element;
      }
     // TBD: parsing for other keywords
     return ret_val;
   }

  /**
   * All router directory entries that are up to date
   *   after a full routers document update.
   * @param timeout    max time to wait for updates
   */
  public Vector getFullORDirEntries(long timeout)
   {
     String status = updateFullORDirEntries(timeout,true);
     if((status != "No errors detected.") && (mirrors_last != null))
      {
        status = updateFullORDirEntries(timeout,false);
      }
     log("getFullORDirEntries status: "+status);
     Vector ret_val = null;
     if((status == "No errors detected.") && (router_list != null))
      {
        Iterator iter = router_list.iterator();
        while(iter.hasNext())
         {
           ORDirEntry entry = (ORDirEntry) iter.next();
           if(entry.m_needs_update == false)
            {
              if(ret_val == null) ret_val = new Vector();
              ret_val.add(entry);
            }
         }
      }
     return ret_val;
   }

  /**
   * Router directory entries with the indicated flag.
   * @param timeout    max time to wait for updates
   * @param flag       the flag name
   */
  public Vector getFullORDirEntries(long timeout, String flag)
   {
     String [] flags = new String[1];
     flags[0] = flag;
     return getFullORDirEntries(timeout,flags,flags.length);
   }

  /**
   * Router directory entries with all of the indicated flags.
   * @param timeout    max time to wait for updates
   * @param flags   the flag names
   */
  public Vector getFullORDirEntries(long timeout, String [] flags)
   {
     return getFullORDirEntries(timeout,flags,flags.length);
   }

  /**
   * Router directory entries with at least 'num_must'
   *   of the indicated flags.
   * @param timeout    max time to wait for updates
   * @param flags   the flag names
   * @param num_must   the number of flags that must match
   */
  public Vector getFullORDirEntries(long timeout, String [] flags, int num_must)
   {
     String status = updateFullORDirEntries(timeout,true);
     if((status != "No errors detected.") && (mirrors_last != null))
      {
        status = updateFullORDirEntries(timeout,false);
      }
     log("getFullORDirEntries status: "+status);
     Vector ret_val = null;
     if((status == "No errors detected.") && (router_list != null))
      {
        Iterator iter = router_list.iterator();
        while(iter.hasNext())
         {
           ORDirEntry entry = (ORDirEntry) iter.next();
           if(entry.m_needs_update == false)
            {
              int count = 0;
              for(int i = 0; (i < flags.length) && (count < num_must); ++i)
               {
                 if(entry.has_flag(flags[i]))
                  {
                    ++count;
                  }
               }
              if(count >= num_must)
               {
                 if(ret_val == null)
                  {
                    ret_val = new Vector();
                  }
                 ret_val.add(entry);
               }
            }
         }
      }
     return ret_val;
   }

  public void selectORDirEntries(String []flags, int num_must,
                                   boolean reject_matches,
                                   Iterator iter
                                )
   {
     if(iter == null) return;
     while(iter.hasNext())
      {
        Object o = iter.next();
        if((o != null) && (o instanceof ORDirEntry))
         {
           ORDirEntry entry = (ORDirEntry) o;
           int count = 0;
           if(flags != null)
            {
              for(int i = 0; (i < flags.length) && (count < num_must); ++i)
               {
                 if(entry.has_flag(flags[i]))
                  {
                    ++count;
                  }
               }
            }
           if(reject_matches ^ (count < num_must))
            {
              iter.remove();
            }
         }
      }
   }

  /**
   * The specified attribute value
   * @param key    the hashtable key
   */
  public synchronized Object getAttribute(String  key)
   {
     Object ret_val = attributes.get(key);
     if((ret_val == null) && (keywords != null))
      {
        ret_val = keywords.get(key);
      }
     return ret_val;
   }

  /**
   * Set the specified attribute value
   * @param key    the hashtable key
   * @param value  the attribute value
   */
  public synchronized Object setAttribute(String  key, Object value)
   {
     return attributes.put(key,value);
   }

  /**
   * Remove the specified attribute value
   * @param key    the hashtable key
   */
  public synchronized Object delAttribute(String  key)
   {
     return attributes.remove(key);
   }

  /**
   * True if this directory authority advertises
   *   support for this option
   * @param option the option string
   * @return true if option string in options
   */
  public synchronized boolean has_option(String option)
   {
     boolean ret_val = false;
     if(keywords != null)
      {
        ret_val = has_option(keywords,option);
      }
     return ret_val;
   }

  protected boolean has_option(Hashtable params, String option)
   {
     boolean ret_val = false;
     Object o = params.get("dir-options");
     if((o != null) && (o instanceof Vector))
      {
        ret_val = ((Vector) o).contains(option);
      }
     return ret_val;
   }

  public final static String[] DefaultAuthorityTestList =
   { "bad-host:192.168.0.0.1:9031",
     "web-host:203.0.113.10:80",
     "timeout:203.0.113.15:1234",
     "moria1:18.244.0.188:9031",
     "moria2:18.244.0.114:80",
     "tor26:86.59.21.38:80",
     "lefkada:140.247.60.64:80",
     "dizum:194.109.206.212:80",
     };

  public static void main(String[] argv)
   {
     TestLogSetup(true);
     long timeout = GetLongProperty("timeout",150000);
     System.err.println("Using timeout value: "+timeout+" milliseconds.");

     String[] authority_list = DefaultAuthorityTestList;
     if((argv != null) && (argv.length > 0))
      {
        authority_list = argv;
      }
     Vector retries = new Vector();
     for(int i = 0; i < authority_list.length; ++i)
      {
        ORDirAuthority authority = ORDirAuthority.test(timeout,authority_list[i]);
        if(authority != null)
         {
           retries.add(authority);
           WaitFor(60000);
         }
      }
     WaitFor(180000);
     int len = retries.size();
     System.err.println("Attempting to retry updates for "+len+" authorities.");
     for(int i = 0; i < len; ++i)
      {
        ORDirAuthority authority = (ORDirAuthority) retries.get(i);
        try
         {
           test_update(timeout,authority,true);
           WaitFor(30000);
         }
        catch(Throwable t)
         {
           System.err.println("Caught exception: "+t);
           t.printStackTrace();
         }
      }
   }

  public static ORDirAuthority test(long timeout,String addrport)
   {
     String[] args = addrport.split(":");
     if((args.length != 2) && (args.length != 3))
      {
        System.err.println("Invalid addrport, want [<nickname>:]<addr>:<port> saw: "
                               +addrport
                        );
        return null;
      }
     return test(timeout,
                  args[0], args[args.length - 2], args[args.length - 1]
                );
   }

  public static ORDirAuthority test(long timeout,
                                      String nickname,
                                      String addr,
                                      String port_str)
   {
     try
      {
        int port = Integer.parseInt(port_str);
        ORDirAuthorityLocation loc =
               new ORDirAuthorityLocation(nickname,addr,port);
        System.err.println("");
        System.err.println(new Date()+"Creating authority: "+loc);
        ORDirAuthority authority = new ORDirAuthority(loc);
        String status = test_update(timeout,authority,false);
        if(status != "No errors detected.")
         {
           return null;
         }
        return authority;
      }
     catch(Throwable t)
      {
        System.err.println("Caught exception: "+t);
        t.printStackTrace();
      }
     return null;
   }

  public static String test_update(long timeout, ORDirAuthority authority, boolean test_full)
   {
     String status = authority.update(timeout);
     System.err.println("ORDirAuthority update status: "+status);
     if((status == "No errors detected.")
         || (status == "Status document less recent than current.")
       )
      {
        List or_list = authority.getORDirEntries();
        PrintORFLagDistribution("ORDirAuthority: ",or_list);
        if(test_full)
         {
           or_list = authority.getFullORDirEntries(timeout,"Valid");
           PrintORFLagDistribution("ORDirAuthority full: ",or_list);
         }
      }
     return status;
   }

  public static void PrintORFLagDistribution(String prefix, List list)
   {
     if(list == null)
      {
        System.err.println(prefix+"Null router list.");
        return;
      }
     int count = list.size();
     System.err.println(prefix+"router count:  "+count);
     int pcnt_round = (5*count)/100;
	 int percent10x;
	 double percent;
     int width   = MaxWidthOfList(ORDA_StatusFlags);
     int [] by_flag = NumORDirEntriesByFlag(list,ORDA_StatusFlags);
     for(int i = 0; i < ORDA_StatusFlags.length; ++i)
      {
        // percentage in tenths of a percent
        percent10x = ((by_flag[i] * 1000) + pcnt_round)/count;
	    percent = percent10x/10.0;
        System.err.println(prefix+"router count for "
                            +LeftFillString(ORDA_StatusFlags[i],width)
                            +":"
                            +LeftFillString(" "+by_flag[i],5)
                            +" "
							+LeftFillString("%"+percent,6)
                          );
      }
   }

}
