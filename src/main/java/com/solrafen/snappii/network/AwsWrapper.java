/*
 * Wraps Amazon S3 and DynamoDB clients behind one lazily created process-wide instance, both
 * authenticated through a Cognito caching credentials provider fed by SnappiiIdentityProvider.
 * uploadFile sends a file to S3 as publicly readable and relays progress to an
 * UploadProgressListener. selectAllFromDynamo scans a table page by page, turning WhereItem
 * conditions into a scan filter and each item into a map of SValue. putDataToDynamoTable converts
 * plain Java values to DynamoDB attributes, and the private helpers do the type conversions
 * between text, Java numbers and attributes.
 */
package com.solrafen.snappii.network;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.AWSCognitoIdentityProvider;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.solrafen.snappii.R;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.ui.view.SValue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AwsWrapper {

    private static final String TAG = AwsWrapper.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built wrapper to
     * other threads.
     */
    private static volatile AwsWrapper instance = null;
    private AmazonS3Client s3Client = null;
    private AmazonDynamoDBClient dynamoClient = null;
    private final ClientConfiguration s3Config;
    private AWSCredentialsProvider credentialsProvider;

    /**
     * Only the first caller's context builds the wrapper, and later contexts are ignored. The
     * second null check inside the lock stops two threads that both saw null from building two
     * instances.
     */
    public static AwsWrapper getInstance(Context context) {
        if (instance == null) {
            synchronized (AwsWrapper.class) {
                if (instance == null) {
                    instance = new AwsWrapper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds the credential chain first because both clients need it: an STS client with anonymous
     * credentials serves the Cognito provider, and S3 and DynamoDB then share that provider and
     * the endpoint read from resources.
     */
    private AwsWrapper(Context context) {
        // 1. instantiate provider
        String endpoint = context.getString(R.string.awsEndpoint);
        AWSSecurityTokenServiceClient stsClient = new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials());
        stsClient.setEndpoint(endpoint);
        AWSCognitoIdentityProvider provider = new SnappiiIdentityProvider("YOUR_AWS_ACCOUNT_ID", "us-east-1:YOUR_IDENTITY_POOL_ID", NewSnappiiRequestor.getSharedInstance(), Regions.US_EAST_1);
        credentialsProvider = new CognitoCachingCredentialsProvider(context, provider,
                "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_UNAUTH_ROLE",
                "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_AUTH_ROLE", stsClient
        );
        // S3 client settings: at most 5 pooled connections, up to 6 retries on error, a 30,000 ms
        // (30 s) socket timeout, and HTTPS only.
        s3Config = new ClientConfiguration();
        s3Config.setMaxConnections(5);
        s3Config.setMaxErrorRetry(6);
        s3Config.setSocketTimeout(30000);
        s3Config.setProtocol(Protocol.HTTPS);
        ApacheHttpClient apacheHttpClient = new ApacheHttpClient(s3Config);
        s3Client = new AmazonS3Client(credentialsProvider, s3Config, apacheHttpClient);
        s3Client.setEndpoint(endpoint);
        dynamoClient = new AmazonDynamoDBClient(credentialsProvider);
        dynamoClient.setEndpoint(endpoint);
    }

    /**
     * Blocks until the upload ends, then returns the object's URL built from bucket and key. The
     * object gets a public-read ACL, and any AmazonClientException is rethrown as IOException so
     * callers handle one checked type.
     */
    public URL uploadFile(String bucketName, String fileKey, File file, final UploadProgressListener progressListener) throws IOException {
        // Total size is taken once, before the upload, and used as the denominator of every
        // progress callback.
        final long dataSize = file.length();
        PutObjectRequest putRequest = new PutObjectRequest(bucketName, fileKey, file)
                .withCannedAcl(CannedAccessControlList.PublicRead);

        if (progressListener != null) {
            putRequest.setGeneralProgressListener(new ProgressListener() {
                // The code sums each event's byte count, so callers see a running total: events of
                // 1000 and then 500 bytes report 1000 and then 1500 out of dataSize.
                private long allTransferedBytes = 0;

                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    // event codes: 2 = started, 4 = completed, 16 = canceled
                    switch (progressEvent.getEventCode()) {
                        case ProgressEvent.STARTED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.STARTED);
                            break;
                        case ProgressEvent.COMPLETED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED);
                            break;
                        case ProgressEvent.CANCELED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.CANCELED);
                            break;
                        default:
                            allTransferedBytes += progressEvent.getBytesTransferred();
                            progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
                    }
                }
            });
        }

        try {
            s3Client.putObject(putRequest);
        } catch (AmazonClientException e) {
            throw new IOException("Cannot upload file", e);
        }

        return s3Client.getUrl(bucketName, fileKey);
    }

    public List<String> getBucketNames() {
        List<com.amazonaws.services.s3.model.Bucket> buckets = s3Client.listBuckets();
        List<String> result = new ArrayList<String>();
        for (Bucket bucket : buckets) {
            result.add(bucket.getName());
        }
        return result;
    }

    /**
     * Scans repeatedly, each pass starting after the last key of the previous page, and collects
     * all pages into one list. Each attribute becomes an SValue named by its key, whose text is
     * the number or string form of the value.
     */
    public List<Map<String, SValue>> selectAllFromDynamo(String tableName, List<WhereItem> whereItems) {
        // The filter is built once, so an OR comparator or an unsupported condition throws
        // IllegalArgumentException before any request is sent.
        ScanRequest initialscanRequest = new ScanRequest().withTableName(tableName).withScanFilter(createFilterFromWhereitems((whereItems)));
        Map<String, AttributeValue> startKey = null;
        List<Map<String, SValue>> result = new ArrayList<Map<String, SValue>>();

        do {
            // A null start key on the first pass scans from the start of the table; later passes
            // set the key from the previous result on the same request.
            ScanRequest scanRequest = initialscanRequest.withExclusiveStartKey(startKey);
            ScanResult scanResult = dynamoClient.scan(scanRequest);
            for (Map<String, AttributeValue> itemAttributeMap : scanResult.getItems()) {
                Map<String, SValue> item = new HashMap<String, SValue>();
                for (Map.Entry<String, AttributeValue> itemAttribute : itemAttributeMap.entrySet()) {
                    SValue value = new SValue(itemAttribute.getKey());
                    value.setTextValue(getFromAttribute(itemAttribute.getValue()));
                    item.put(itemAttribute.getKey(), value);
                }
                result.add(item);
            }
            // A null last-evaluated key means the final page has been read, which ends the loop.
            startKey = scanResult.getLastEvaluatedKey();
        } while (startKey != null);
        return result;
    }

    /**
     * Every value is converted before the write, so a single unsupported type throws
     * IllegalArgumentException and nothing is put.
     */
    public void putDataToDynamoTable(String tableName, Map<String, Object> values) {
        Map<String, AttributeValue> valuesToSend = new HashMap<String, AttributeValue>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            valuesToSend.put(value.getKey(), createFromObject(value.getValue()));
        }
        dynamoClient.putItem(tableName, valuesToSend);
    }

    /**
     * Maps each WhereItem to a Condition keyed by its field id, so a second item on the same field
     * replaces the first. Only the query variable named "single" supplies the compared value.
     */
    private Map<String, Condition> createFilterFromWhereitems(List<WhereItem> whereItems) {
        Map<String, Condition> scanFilter = new HashMap<String, Condition>();
        for (WhereItem whereItem : whereItems) {
            if ("OR".equals(whereItem.getComparator())) {
                throw new IllegalArgumentException("Unsupported comparator. Support only AND for now");
            }
            Condition condition = new Condition();

            switch (whereItem.getCondition()) {
                case GREATER:
                    condition = condition.withComparisonOperator(ComparisonOperator.GT);
                    break;
                case EQUALS:
                    condition = condition.withComparisonOperator(ComparisonOperator.EQ);
                    break;
                case LESS_OR_EQUAL:
                    condition = condition.withComparisonOperator(ComparisonOperator.LE);
                    break;
                case LESS:
                    condition = condition.withComparisonOperator(ComparisonOperator.LT);
                    break;
                case GREATER_OR_EQUAL:
                    condition = condition.withComparisonOperator(ComparisonOperator.GE);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported where clause");
            }
            // For example, "10" becomes Long 10 and is sent as a number attribute, so the
            // comparison is numeric rather than textual.
            Object value = typifyValue(whereItem.getQueryVars().get("single"));
            condition = condition.withAttributeValueList(createFromObject(value));
            scanFilter.put(whereItem.getField().getId(), condition);
        }
        return scanFilter;
    }

    /**
     * Tries Long, then Double, and otherwise keeps the text: "42" gives Long 42, "4.5" fails as
     * Long and gives Double 4.5, and "abc" stays the String "abc".
     */
    private Object typifyValue(String s) {
        // now test if it a number or just text
        Object o = s;
        try {
            o = Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                o = Double.parseDouble(s);
            } catch (NumberFormatException e1) {
            }
        }
        return o;
    }

    /**
     * Strings become S attributes, and Long, Integer, Float or Double become N attributes holding
     * their String.valueOf text, so Double 4.5 gives N "4.5". Any other type, null included,
     * throws IllegalArgumentException.
     */
    private AttributeValue createFromObject(Object value) {
        AttributeValue attributeValue = new AttributeValue();

        if (value instanceof String) {
            attributeValue = attributeValue.withS((String) value);
        } else if (value instanceof Long) {
            attributeValue = attributeValue.withN(String.valueOf((Long) value));
        } else if (value instanceof Integer) {
            attributeValue = attributeValue.withN(String.valueOf((Integer) value));
        } else if (value instanceof Float) {
            attributeValue = attributeValue.withN(String.valueOf((Float) value));
        } else if (value instanceof Double) {
            attributeValue = attributeValue.withN(String.valueOf((Double) value));
        } else {
            throw new IllegalArgumentException("Invalid type of argument");
        }

        return attributeValue;
    }

    /**
     * Reads the numeric form first and falls back to the string form, so either kind comes back as
     * text.
     */
    private String getFromAttribute(AttributeValue attributeValue) {
        String result = attributeValue.getN();
        if (result == null) {
            result = attributeValue.getS();
        }
        return result;
    }
}
