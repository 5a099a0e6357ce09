/*
 * Static helpers wrap an AWS SDK v2 S3Client to list bucket names, read an object's size, and
 * read, replace or delete a bucket's lifecycle configuration. The three setters build enabled
 * rules that expire matching objects after a given number of days, filtered by key prefix, by
 * single tag, or by a prefix-and-tag pair. Each setter then sends one put request carrying the
 * whole rule list, optionally merged with the bucket's current rules fetched through
 * existingRules. No state is kept between calls; every method works only through the client passed
 * in.
 */
package com.esri.arcgis.datastore.model.storage.aws2;

import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.BucketLifecycleConfiguration;
import software.amazon.awssdk.services.s3.model.DeleteBucketLifecycleRequest;
import software.amazon.awssdk.services.s3.model.ExpirationStatus;
import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.LifecycleExpiration;
import software.amazon.awssdk.services.s3.model.LifecycleRule;
import software.amazon.awssdk.services.s3.model.LifecycleRuleAndOperator;
import software.amazon.awssdk.services.s3.model.LifecycleRuleFilter;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.Tag;

public class S3V2Utils
{
  /**
   * Returns bucket names in the order the listing response gives them; the array is sized to the
   * response's bucket count before it is filled.
   */
  public static String[] listBuckets(final S3Client s3Client) {
    final int[] guard = AgsS3V2Client.b();
    final ListBucketsResponse response = s3Client.listBuckets();
    final List<Bucket> buckets = response.buckets();
    final String[] names = new String[buckets.size()];
    int index = 0;
    for (final Bucket bucket : buckets) {
      names[index++] = bucket.name();
      // a null guard stops after the first bucket
      if (guard == null) {
        break;
      }
    }
    return names;
  }
  
  /**
   * Sends a HEAD request so only metadata is fetched, and returns the object's content length in
   * bytes; a missing bucket or key surfaces as an SDK exception, not as a sentinel value.
   */
  public static long getObjectSize(final S3Client s3Client, final String bucket, final String key) {
    final HeadObjectResponse response = s3Client.headObject(HeadObjectRequest.builder().key(key).bucket(bucket).build());
    return response.contentLength();
  }
  
  /**
   * Builds one rule per prefix, each expiring matching objects after expirationInDays; prefixes
   * {"logs/", "tmp/"} with 7 days gives two rules. A null array yields a single rule with an empty
   * prefix, which S3 applies to every object in the bucket. An empty array yields no new rules,
   * yet the put below is still sent.
   */
  public static void setBucketLifeCycleOnPrefixes(final S3Client s3Client, final String bucket, final String[] prefixes, final int expirationInDays, final boolean appending) {
    final int[] guard = AgsS3V2Client.b();
    final List<LifecycleRule> rules = new ArrayList<LifecycleRule>();
    if (prefixes != null) {
      for (final String prefix : prefixes) {
        final LifecycleRuleFilter filter = LifecycleRuleFilter.builder().prefix(prefix).build();
        rules.add(LifecycleRule.builder().filter(filter).expiration(LifecycleExpiration.builder().days(expirationInDays).build()).status(ExpirationStatus.ENABLED).build());
        if (guard == null) {
          break;
        }
      }
      if (guard == null) {
        final LifecycleRuleFilter filter = LifecycleRuleFilter.builder().prefix("").build();
        rules.add(LifecycleRule.builder().filter(filter).expiration(LifecycleExpiration.builder().days(expirationInDays).build()).status(ExpirationStatus.ENABLED).build());
      }
    }
    else {
      final LifecycleRuleFilter filter = LifecycleRuleFilter.builder().prefix("").build();
      rules.add(LifecycleRule.builder().filter(filter).expiration(LifecycleExpiration.builder().days(expirationInDays).build()).status(ExpirationStatus.ENABLED).build());
    }
    // A put replaces the bucket's whole lifecycle configuration, so without appending any rules
    // already on the bucket are dropped. With appending the new rules come first and the current
    // ones follow: two new rules plus one existing rule puts three.
    final BucketLifecycleConfiguration.Builder builder = BucketLifecycleConfiguration.builder();
    if (appending) {
      rules.addAll(existingRules(s3Client, bucket));
      builder.rules(rules).build();
      if (guard == null) {
        builder.rules(rules).build();
      }
    }
    else {
      builder.rules(rules).build();
    }
    // The configuration sent is built from the last list handed to rules() on this builder.
    s3Client.putBucketLifecycleConfiguration(PutBucketLifecycleConfigurationRequest.builder().bucket(bucket).lifecycleConfiguration(builder.build()).build());
  }
  
  /**
   * One rule per map entry, each filtering on a single tag key and value; rule order follows the
   * map's key iteration order.
   */
  public static void setBucketLifeCycleOnTags(final S3Client s3Client, final String bucket, final Map<String, String> tags, final int expirationInDays, final boolean appending) {
    final int[] guard = AgsS3V2Client.b();
    final List<LifecycleRule> rules = new ArrayList<LifecycleRule>();
    if (tags != null) {
      for (final String key : tags.keySet()) {
        final String value = tags.get(key);
        final LifecycleRuleFilter filter = LifecycleRuleFilter.builder().tag(Tag.builder().key(key).value(value).build()).build();
        rules.add(LifecycleRule.builder().filter(filter).expiration(LifecycleExpiration.builder().days(expirationInDays).build()).status(ExpirationStatus.ENABLED).build());
        if (guard == null) {
          break;
        }
      }
    }
    // Unlike the prefix setter, a null or empty map sends nothing, so the bucket's configuration
    // stays as it was even when appending is false.
    if (rules.size() > 0) {
      final BucketLifecycleConfiguration.Builder builder = BucketLifecycleConfiguration.builder();
      if (appending) {
        rules.addAll(existingRules(s3Client, bucket));
        builder.rules(rules).build();
        if (guard == null) {
          builder.rules(rules).build();
        }
      }
      else {
        builder.rules(rules).build();
      }
      s3Client.putBucketLifecycleConfiguration(PutBucketLifecycleConfigurationRequest.builder().bucket(bucket).lifecycleConfiguration(builder.build()).build());
    }
  }
  
  /**
   * The And filter expires an object only when it matches both the prefix and the tag; tag must be
   * non-null because its key and value are read directly. Appending works as in the other setters:
   * this rule first, then the bucket's current rules.
   */
  public static void setBucketLifeCycleOnPrefixAndTag(final S3Client s3Client, final String bucket, final String prefix, final Map.Entry<String, String> tag, final int expirationInDays, final boolean appending) {
    final LifecycleRuleFilter filter = LifecycleRuleFilter.builder().and(LifecycleRuleAndOperator.builder().prefix(prefix).tags(new Tag[] { Tag.builder().key(tag.getKey()).value(tag.getValue()).build() }).build()).build();
    final int[] guard = AgsS3V2Client.b();
    final LifecycleRule rule = LifecycleRule.builder().filter(filter).expiration(LifecycleExpiration.builder().days(expirationInDays).build()).status(ExpirationStatus.ENABLED).build();
    final BucketLifecycleConfiguration.Builder builder = BucketLifecycleConfiguration.builder();
    final List<LifecycleRule> rules = new ArrayList<LifecycleRule>();
    rules.add(rule);
    if (appending) {
      rules.addAll(existingRules(s3Client, bucket));
      builder.rules(rules).build();
      if (guard == null) {
        DataStoreLocalConfiguration.LocalStoreConfig.b("Csq4ib");
        builder.rules(rules).build();
      }
    }
    else {
      builder.rules(rules).build();
    }
    s3Client.putBucketLifecycleConfiguration(PutBucketLifecycleConfigurationRequest.builder().bucket(bucket).lifecycleConfiguration(builder.build()).build());
  }
  
  /** The bucket's current rules; a bucket with no lifecycle configuration yet answers 404 and has none. */
  private static List<LifecycleRule> existingRules(final S3Client s3Client, final String bucket) {
    try {
      return s3Client.getBucketLifecycleConfiguration(GetBucketLifecycleConfigurationRequest.builder().bucket(bucket).build()).rules();
    }
    catch (final S3Exception e) {
      // Any status other than 404 is rethrown, so a setter never goes on to put a rule list built
      // from a failed read.
      if (e.statusCode() != 404) {
        throw e;
      }
      return new ArrayList<LifecycleRule>();
    }
  }
  
  /**
   * Copies the response's rules into a fresh configuration. Unlike existingRules, this does not
   * catch the 404 of a bucket without lifecycle configuration, so that case reaches the caller as
   * an S3Exception.
   */
  public static BucketLifecycleConfiguration getBucketLifeCycleConfiguration(final S3Client s3Client, final String bucket) {
    final GetBucketLifecycleConfigurationResponse response = s3Client.getBucketLifecycleConfiguration(GetBucketLifecycleConfigurationRequest.builder().bucket(bucket).build());
    final BucketLifecycleConfiguration.Builder builder = BucketLifecycleConfiguration.builder();
    builder.rules(response.rules());
    return builder.build();
  }
  
  /**
   * Deletes the bucket's entire lifecycle configuration, every rule at once, including rules the
   * setters did not add.
   */
  public static void cleanBucketLifeCircleConfiguration(final S3Client s3Client, final String bucket) {
    s3Client.deleteBucketLifecycle(DeleteBucketLifecycleRequest.builder().bucket(bucket).build());
  }
}
