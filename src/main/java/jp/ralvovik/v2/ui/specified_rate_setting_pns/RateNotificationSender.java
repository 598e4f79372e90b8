/*
 * Builds lazy request sequences that cancel or toggle rate notification settings. Each method
 * copies the given setting ids into an array and returns a Generator. For index i, the Generator's
 * producer creates one web request for the i-th id through the AppContext and sends it. The
 * producer returns null once the index passes the last id, so it makes one request per id and none
 * beyond. Arrival settings and range settings go to different services under different DTO keys.
 */
package jp.ralvovik.v2.ui.specified_rate_setting_pns;

import java.util.List;

import jp.ralvovik.model.Generator;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;

public class RateNotificationSender {
    public static Generator sendCancelRateArrive(final AppContext sender, List<String> settingIds) {
        // toArray takes a new snapshot, so changes to the caller's list after this call do not
        // change which ids are sent.
        final String[] settingArray = settingIds.toArray(new String[0]);
        return Generator.fromProducer((Generator.Producer) index -> {
            // With ids [a, b], indexes 0 and 1 send requests and index 2 yields null; an empty
            // list yields null at once.
            if (index >= settingArray.length) {
                return null;
            }
            WebClient.WebRequest request;
            String service = "/condor-server-ws/services/specifiedRateSettingService/cancelSettingPns";
            request = sender.createRequest(service);
            JsonBuilders.JsonObjectBuilder builder = new JsonBuilders.JsonObjectBuilder();
            builder.putString("settingId", settingArray[index]);
            request.body.putObject("specifiedRateSettingDto", builder);
            return sender.request(request);
        });
    }

    public static Generator sendCancelRateRange(final AppContext sender, List<String> settingIds) {
        final String[] settingArray = settingIds.toArray(new String[0]);
        return Generator.fromProducer((Generator.Producer) index -> {
            if (index >= settingArray.length) {
                return null;
            }
            String service = "/condor-server-ws/services/specifiedRateRangeSettingService/cancelSetting";
            WebClient.WebRequest request = sender.createRequest(service);
            JsonBuilders.JsonObjectBuilder builder = new JsonBuilders.JsonObjectBuilder();
            builder.putString("specifiedRateSendType", "2");
            builder.putString("settingId", settingArray[index]);
            request.body.putObject("specifiedRateRangeSettingDto", builder);
            return sender.request(request);
        });
    }

    /**
     * The enabled value is sent unchanged as effectiveFlag for every id in the batch.
     */
    public static Generator sendEnabledRateRange(final AppContext sender, List<String> settingIds, String enabled) {
        final String[] settingArray = settingIds.toArray(new String[0]);
        final String effectiveFlag = enabled;
        return Generator.fromProducer((Generator.Producer) index -> {
            if (index >= settingArray.length) {
                return null;
            }
            String service = "/condor-server-ws/services/specifiedRateRangeSettingService/confirmAndUpdate";
            WebClient.WebRequest request;
            request = sender.createRequest(service);
            JsonBuilders.JsonObjectBuilder builder = new JsonBuilders.JsonObjectBuilder();
            builder.putString("specifiedRateSendType", "2");
            builder.putString("settingId", settingArray[index]);
            builder.putString("effectiveFlag", effectiveFlag);
            request.body.putObject("specifiedRateRangeSettingDto", builder);
            return sender.request(request);
        });
    }
}
