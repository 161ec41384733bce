/*
 * This connector logs on to a mainframe through HAScreenScraper, runs a configured command and
 * turns the returned screen text into ResourceObjects. getObject expands the identity into the
 * fetch command, parses the captured output with a regular expression and transforms only the
 * first parsed record through the configured transform rule. iterateObjects instead sends each
 * page from the scraper through IteratorPageListener into a pipe that a RegExStreamParser reads,
 * and RACFIterator pulls and transforms records one at a time. testConfiguration, getObject and
 * iterateObjects each open their own scraper session; the first two close it before returning,
 * while a successful iterateObjects hands it to the iterator, whose close logs off.
 */
package branobex.connector;

import connector.common.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import openconnector.ConnectorServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.RegExStreamParser;

/**
 * The simple screen scraping host access provider provides a straight screen buffer
 * to the application.  It is up to the application to extract out the attributes as
 * needed.
 *
 */
public class HostAccessConnector
        extends AbstractConnector {

    public static final String CONNECTOR_TYPE = "Mainframe";
    /**
     * Keys read from the application attributes: the fetch keys serve getObject, the iterate keys
     * serve iterateObjects, and the transform rule serves both.
     */
    public static final String CONFIG_LOGOFF_RULE = "logoffRule";
    public static final String CONFIG_LOGON_RULE = "logonRule";
    public static final String CONFIG_TIMEOUT = "defaultTimeout";
    public static final String CONFIG_IDLE_TIMEOUT = "defaultIdleTimeout";
    public static final String CONFIG_MORE_PROMPT = "morePrompt";
    public static final String CONFIG_READY_PROMPT = "readyPrompt";
    public static final String CONFIG_HAPROPERTIES = "haProperties";
    public static final String CONFIG_TRANSFORM_RULE = "userTransformRule";
    public static final String CONFIG_USER_ITERATE_COMMAND = "userIterateCommand";
    public static final String CONFIG_USER_ITERATE_REGEX = "userIterateRegularExpression";
    public static final String CONFIG_USER_ITERATE_TIMEOUT = "userIterateTimeout";
    public static final String CONFIG_USER_FETCH_COMMAND = "userFetchCommand";
    public static final String CONFIG_USER_FETCH_REGEX = "userFetchRegularExpression";
    long DEFAULT_TIMEOUT = 300000;

    /**
     * Attribute names of the single account schema built by getDefaultSchemas; USER is its
     * identity attribute and NAME its display attribute.
     */
    public static final String ATTR_ATTRIBUTES = "ATTRIBUTES";
    public static final String ATTR_USER = "USER";
    public static final String ATTR_NAME = "NAME";
    public static final String ATTR_GROUP = "GROUP";
    public static final String ATTR_DEFAULT_GROUP = "DEFAULT-GROUP";
    public static final String ATTR_OWNER = "OWNER";
    public static final String ATTR_SECURITY_LABEL = "SECURITY-LABEL";

    private static Log log = LogFactory.getLog(HostAccessConnector.class);

    public HostAccessConnector(Application application) {
        super(application);
    }

    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Builds the configuration fields with their descriptions, required flags and default values;
     * a new list is returned on each call.
     */
    public List<AttributeDefinition> getDefaultAttributes() {

        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

        config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING,
                "Hostname of the RACF server", true, "host.example.com"));
        config.add(new AttributeDefinition("port", AttributeDefinition.TYPE_STRING,
                "Port to connect", true, "3270"));
        config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING,
                "Connection User", true, "ADMIN"));
        config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET,
                "Connection User's Password"));

        config.add(new AttributeDefinition(CONFIG_LOGON_RULE, AttributeDefinition.TYPE_STRING,
                "Name of the rule to preform the logon.", true));
        config.add(new AttributeDefinition(CONFIG_LOGOFF_RULE, AttributeDefinition.TYPE_STRING,
                "Name of the rule to preform the logon.", true));

        /*
         * Information necessary for iterate operation
         */
        config.add(new AttributeDefinition(CONFIG_USER_ITERATE_REGEX, AttributeDefinition.TYPE_STRING,
                "Regular Expression that can be used to break screens into records.", true));
        config.add(new AttributeDefinition(CONFIG_TRANSFORM_RULE, AttributeDefinition.TYPE_STRING,
                "Rule that will be called to transform each parsed record into ResourceObjects.", true));
        config.add(new AttributeDefinition(CONFIG_USER_ITERATE_COMMAND, AttributeDefinition.TYPE_STRING,
                "Command that will be executed once logged in to iterate over the users of this system.", true));

        // Both timeouts default to the integer 30000.
        config.add(new AttributeDefinition(CONFIG_TIMEOUT, AttributeDefinition.TYPE_INT,
                "Timeout.", true, new Integer(30000)));
        config.add(new AttributeDefinition(CONFIG_IDLE_TIMEOUT, AttributeDefinition.TYPE_INT,
                "Idle timeout.", true, new Integer(30000)));
        config.add(new AttributeDefinition(CONFIG_MORE_PROMPT, AttributeDefinition.TYPE_STRING,
                "More prompt when iterating pages for a command", true));
        config.add(new AttributeDefinition(CONFIG_READY_PROMPT, AttributeDefinition.TYPE_STRING,
                "Ready prompt", true));

        return config;
    }

    public List<Schema> getDefaultSchemas() {
        List<Schema> schemaList = new ArrayList<Schema>();

        // Only the account type gets a schema, so getSchema for any other type depends on the
        // application's own schemas.
        Schema userSchema = new Schema(Connector.TYPE_ACCOUNT, "User");
        userSchema.setDisplayAttribute(ATTR_NAME);
        userSchema.setIdentityAttribute(ATTR_USER);
        userSchema.addAttributeDefinition(ATTR_USER, "string", "User ID");
        userSchema.addAttributeDefinition(ATTR_NAME, "string", "User Name");
        userSchema.addAttributeDefinition(ATTR_DEFAULT_GROUP, "string", "Default Group");
        userSchema.addAttributeDefinition(ATTR_OWNER, "string", "Owner");
        userSchema.addAttributeDefinition(ATTR_SECURITY_LABEL, "string", "Security Label");
        AttributeDefinition attrDefinition = new AttributeDefinition(ATTR_ATTRIBUTES, "string", "Attributes");
        // ATTRIBUTES and GROUP are multi-valued so the transform rule can return several values
        // for each.
        attrDefinition.setMultiValued(true);
        userSchema.addAttributeDefinition(attrDefinition);

        AttributeDefinition membersDefinition = new AttributeDefinition(ATTR_GROUP, "string", "Groups");
        membersDefinition.setMultiValued(true);
        userSchema.addAttributeDefinition(membersDefinition);

        schemaList.add(userSchema);

        return schemaList;
    }

    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        // Checks the configuration by doing a full logon and logoff; any failure, including a
        // connection failure, reaches the caller wrapped in ConnectorException.
        HAScreenScraper scraper = null;
        try {
            ConnectorServices ConServices = getConnectorServices();
            scraper = new HAScreenScraper(getApplication(), ConServices);
            scraper.logon();
            // Pauses 500 ms between logon and logoff.
            Thread.sleep(500);
            scraper.logoff();
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            // The session is closed even when logon or logoff fails.
            if (scraper != null) {
                scraper.close();
                scraper = null;
            }
        }
    }

    /**
     * Takes a command and expands the variables
     * 
     * @param cmd
     *            Command to expand
     * @param identity
     *            ID of object to expand
     * @return Expanded command
     */
    private String expandCommand(String cmd, String identity) {
        // Only the key "identity" is offered, so it is the only variable Util.expandVariables can
        // substitute into the command.
        Map map = new HashMap();
        map.put("identity", identity);
        return Util.expandVariables(cmd, map);

    }

    /**
     * This method will lookup the specified object.
     * Currently this only support users.
     *
     * @param objectType
     * @param identity
     * @param options
     * @return
     * @throws SchemaNotDefinedException
     * @throws ObjectNotFoundException
     * @throws ConnectionFailedException
     * @throws ConnectorException
     */
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        // The schema is resolved before the identity check, so an unknown type fails before a null
        // identity does.
        Schema schema = getSchema(objectType);
        ResourceObject ro = null;
        HAScreenScraper scraper = null;

        if (identity == null) {
            throw new ConnectorException("Identity was null to getObject.");
        }

        try {
            ConnectorServices ConServices = getConnectorServices();

            scraper = new HAScreenScraper(getApplication(), ConServices);
            scraper.logon();

            String regex = null;
            String cmd = null;

            // Only the account type is supported; compareTo equal to zero means the strings match
            // exactly.
            if (Connector.TYPE_ACCOUNT.compareTo(objectType) == 0) {
                cmd = getRequiredStringAttribute(CONFIG_USER_FETCH_COMMAND);
                // The fetch regex is optional and falls back to the required iterate regex, so one
                // expression can serve both operations.
                regex = getStringAttribute(CONFIG_USER_FETCH_REGEX);
                if (regex == null) {
                    regex = getRequiredStringAttribute(CONFIG_USER_ITERATE_REGEX);
                }
            } else {
                throw new ConnectorException("Unsuported objectType");
            }

            String cmdBuffer = expandCommand(cmd, identity);
            if (log.isDebugEnabled())
                log.debug("Executing:" + cmdBuffer);
            String output = scraper.executeCommand(cmdBuffer);

            if (output == null) {
                throw new ConnectorException("Command [" + cmdBuffer + "] result was null.");
            }

            // The whole command output is captured as one string and replayed as a stream, using
            // the platform default charset.
            InputStream stream = new ByteArrayInputStream(output.getBytes());

            RegExStreamParser parser = new RegExStreamParser(stream, regex);
            parser.setMultiLinedMode(true);

            CloseableIterator tokens = parser.getTokenIterator();
            // Only the first parsed record is used; any further records in the output are ignored.
            if (tokens.hasNext()) {
                List attrs = (List) tokens.next();
                ro = buildObject(schema, attrs);
            }

            // ruleTransformation never returns null, so ro stays null only when the parser found
            // no record at all.
            if (ro == null) {
                throw new ObjectNotFoundException("Object named [" + identity + "] was not found.");
            }

        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } finally {
            // Log off and close run on success and failure alike, so no session is left open.
            if (scraper != null) {
                scraper.logoff();
                scraper.close();
                scraper = null;
            }
        }

        return ro;
    }

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {
        Application app = getApplication();
        Attributes configAttrs = app.getAttributes();

        Schema schema = getSchema(objectType);
        HAScreenScraper scraper = null;
        CloseableIterator iterator = null;

        try {
            ConnectorServices ConServices = getConnectorServices();

            scraper = new HAScreenScraper(getApplication(), ConServices);
            scraper.logon();

            String cmd = null;
            // 500000 is used unless userIterateTimeout is present with a non-null value.
            long cmdTimeout = 500000;

            if (Connector.TYPE_ACCOUNT.compareTo(objectType) == 0) {
                cmd = getRequiredStringAttribute(CONFIG_USER_ITERATE_COMMAND);

                if (configAttrs.containsKey(CONFIG_USER_ITERATE_TIMEOUT)) {
                    Object val = configAttrs.get(CONFIG_USER_ITERATE_TIMEOUT);
                    if (val != null)
                        cmdTimeout = getLongAttribute(CONFIG_USER_ITERATE_TIMEOUT);
                }

            } else {
                throw new ConnectorException("Unsuported objectType");
            }

            // The listener writes pages into pipeOut and the parser reads the same bytes from
            // pipeIn, so records can be parsed as pages arrive rather than after the whole output
            // is collected.
            PipedInputStream pipeIn = new PipedInputStream();
            PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);

            IteratorPageListener listener = new IteratorPageListener(pipeOut);

            String regex = getRequiredStringAttribute(CONFIG_USER_ITERATE_REGEX);
            RegExStreamParser parser = new RegExStreamParser(pipeIn, regex);
            parser.setMultiLinedMode(true);

            // The long timeout is narrowed to int, so a configured value outside the int range
            // does not keep its value.
            scraper.executeCommand(cmd, listener, (int) cmdTimeout);

            // There is no finally block here: on success the open session passes to the iterator,
            // and the caller must close the iterator to log off.
            iterator = new RACFIterator(scraper, parser, schema);
        } catch (Exception e) {
            if (scraper != null) {
                scraper.logoff();
                scraper.close();
                scraper = null;
            }
            throw new ConnectorException(e);
        }

        return iterator;
    }

    /**
     * No features are support
     */
    public List<Application.Feature> getSupportedFeatures() {
        // Callers receive null, not an empty list.
        return null;
    }

    /**
     * Internal method to convert the tokens from the parser into a resource
     * object.
     *
     * @param schema
     *            Schema to map attributes into.
     * @param record
     *            Tokens of one parsed record.
     * @throws GeneralException
     * @throws ConnectorException
     */
    public ResourceObject buildObject(Schema schema, List<String> record)
            throws GeneralException, ConnectorException {
        // The rule name is read again on every call, and ruleTransformation looks the rule up
        // again, once per record during iteration.
        String transformRule = getRequiredStringAttribute(CONFIG_TRANSFORM_RULE);
        return ruleTransformation(transformRule, schema, record);
    }

    /**
     * Runs the transform rule on a parsed record.
     * 
     * @param transformRule
     * @param schema
     * @param record
     * @return
     * @throws ConnectorException
     */
    public ResourceObject ruleTransformation(String transformRule, Schema schema, List<String> record)
            throws ConnectorException {
        ResourceObject object = null;
        try {
            // The Rule is looked up by name through the connector services.
            Rule rule = (Rule) getConnectorServices()
                    .getObject(Rule.class, transformRule);
            if (rule == null) {
                throw new ConnectorException("Rule: " + transformRule + " not found.");
            }

            // The rule sees the application, the list of record tokens and the target schema under
            // these three keys.
            Map ruleContext = new HashMap();
            ruleContext.put("application", getApplication());
            ruleContext.put("record", record);
            ruleContext.put("schema", schema);

            Object ruleResult = getConnectorServices().runRule(rule, ruleContext);
            // A null result also fails this check, which is why this method never returns null.
            if (!(ruleResult instanceof ResourceObject)) {
                throw new ConnectorException("Rule must return a ResourceObject.");
            }

            object = (ResourceObject) ruleResult;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        return object;
    }

    /**
     * Iterator implementation
     *
     */
    public class RACFIterator extends AbstractObjectIterator<ResourceObject> {
        /**
         * _nextElement is a one-record lookahead filled by hasNext and cleared by next; _scraper
         * is the session this iterator now owns.
         */
        private ResourceObject _nextElement;
        private CloseableIterator<List<String>> _objects;
        private HAScreenScraper _scraper;

        /**
         * Constructor takes the record tokens from the parser reading the
         * command output stream.
         *
         * @param scraper
         * @param parser
         * @param schema
         * @throws ConnectorException
         * @throws GeneralException
         */
        public RACFIterator(HAScreenScraper scraper, RegExStreamParser parser, Schema schema)
                throws ConnectorException, GeneralException {
            super(schema);
            _nextElement = null;
            _scraper = scraper;
            // The token iterator reads records from the pipe that the page listener fills.
            _objects = parser.getTokenIterator();
        }

        /**
         * Pulls and transforms the next record only when none is waiting, so calling hasNext twice
         * without next in between skips nothing. Iteration stops only when the parser has no more
         * records, because buildObject never returns null.
         */
        public boolean hasNext() {
            try {
                if (_nextElement == null)
                    _nextElement = getNextNonNullElement();
            } catch (ConnectorException e) {
                // Iterator.hasNext cannot throw checked exceptions, so a failed transformation
                // surfaces as a RuntimeException.
                throw new RuntimeException(e);
            }

            return _nextElement != null;
        }

        /**
         * Returns null only when the parser has no more records; a single record that fails to
         * transform throws instead of being skipped.
         */
        private ResourceObject getNextNonNullElement() throws ConnectorException {
            ResourceObject ro = null;
            try {
                if (_objects.hasNext()) {
                    List tokens = _objects.next();
                    ro = buildObject(getSchema(), tokens);
                }
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }
            return ro;
        }

        /**
         * Returns the record that hasNext loaded (loading it first if needed) and clears it, so
         * each call moves on to the next record.
         */
        public ResourceObject next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No more matching elements");
            }

            ResourceObject next = _nextElement;
            _nextElement = null;
            return next;
        }

        @Override
        public void close() {
            if (_scraper != null) {
                _scraper.logoff();
                _scraper.close();
                _scraper = null;
            }

            if (_objects != null) {
                _objects.close();
                _objects = null;
            }
        }

        /**
         * Records come from a one-way command output, so removal is rejected.
         */
        public void remove() {
            throw new UnsupportedOperationException("Remove is unsupported.");
        }
    }

    /**
     * Bridges scraper output into the parser: each page becomes bytes in the pipe, and completion
     * closes the pipe.
     */
    private class IteratorPageListener implements HAPageListener {

        private PipedOutputStream _os;

        public IteratorPageListener(PipedOutputStream os) throws IOException {
            _os = os;
        }

        public void nextPage(String page) {
            // Synchronizing on the listener keeps pages written from different threads from
            // interleaving their bytes in the pipe.
            synchronized (this) {
                try {
                    if (page != null) {
                        if (log.isDebugEnabled())
                            log.debug("NextPage being written to the stream [" + page + "]");

                        // The page is written as received in the platform default charset;
                        // normalize is not applied here.
                        _os.write(page.getBytes());
                        log.debug("Page Written to stream");
                    } else
                        log.warn("Screen passed to listener was null.");
                } catch (IOException e) {
                    // Write errors are logged and not rethrown, so that page's text is missing
                    // from the parsed stream.
                    if (log.isErrorEnabled()) {
                        log.error("Error writing bytes to output stream. " + e.getMessage(), e);
                    }
                }
            }
        }

        public void complete() {
            try {
                // Closing the output end lets the parser's reads reach end of stream once the
                // buffered bytes are consumed, which ends iteration instead of leaving the reader
                // waiting for more data.
                _os.close();
            } catch (Exception e) {
                if (log.isWarnEnabled())
                    log.warn("Exception while closing: " + e.getMessage(), e);
            }
        }

        /**
         * Splits the text at every 80 characters, the terminal width, trims
         * each piece and ends it with a new line.
         * 
         * @param text
         * @return Normalized text
         */
        private String normalize(String text) {
            StringBuffer sb = new StringBuffer();

            final int COLS = 80;
            String buffer = null;
            int total = 0;
            // For example, a 170-character text yields the slices 0–80, 80–160 and 160–170, each
            // trimmed and followed by a newline, giving three lines; an empty text yields an empty
            // string.
            while (total < text.length()) {
                int num = total + COLS;
                // Clamps the final slice so substring never runs past the end of the text.
                if (num > text.length())
                    num = text.length();

                buffer = text.substring(total, num);
                sb.append(buffer.trim());
                sb.append("\n");

                // Advances by a fixed 80 even on the last short slice, which pushes total past the
                // length and ends the loop.
                total += COLS;

            }
            return sb.toString();
        }
    }

}
