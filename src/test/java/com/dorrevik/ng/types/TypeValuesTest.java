/*
 * Checks that numbers in the server's JSON turn into ActionType and TopicType values along two
 * paths: the task map that ApiDispatcher fills after sign-in, and the advert array that an
 * observer of API_GETADV receives. Both answers arrive asynchronously, so each test waits with
 * idleUntil.
 */
package com.dorrevik.ng.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResAdv;
import com.dorrevik.ng.common.ApiService;

import org.junit.Test;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/** ActionType and TopicType values parsed from the JSON numbers where the app parses them. */
public class TypeValuesTest extends AppCase {

    @Test
    public void signInFillsTodaysTasksByActionType() throws Exception {
        signIn("typevalues", "secret");
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // Sign-in fills the map in the background, and eight entries is the size at which
                // this test counts it complete.
                return ApiDispatcher.tasksByType.size() == 8;
            }
        }));
        // A lookup by enum key succeeds only if parsing produced the same constants as the keys
        // used here.
        assertTrue(ApiDispatcher.tasksByType.get(ActionType.FIRST_LOGIN).isCompletion);
        assertEquals(ActionType.BBS_PUBLISCH_OR_COMMENT, ApiDispatcher.tasksByType.get(ActionType.BBS_PUBLISCH_OR_COMMENT).type);
        assertEquals(50, ApiDispatcher.tasksByType.get(ActionType.FIRST_CHARGE).money);
    }

    @Test
    public void bannerAdvertsCarryTheirTopicType() throws Exception {
        // A one-slot array lets the anonymous observer store its result through a final local.
        final ResAdv.ADInfo[][] ads = new ResAdv.ADInfo[1][];
        ApiService.apiManager.addObserver(ApiType.API_GETADV, new Observer() {
            public void update(Observable o, Object data) {
                // The observer receives an ApiResponse whose data field holds the parsed array.
                ads[0] = (ResAdv.ADInfo[]) ((ApiDispatcher.ApiResponse) data).data;
            }
        });
        // apiManager is passed for both listener arguments, so its registered observers get the
        // reply.
        ApiService.requestManager.getAdverts(ChannelType.INDEX, TopicType.TOPIC, ApiService.apiManager,
                ApiService.apiManager, true);
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return ads[0] != null;
            }
        }));
        assertEquals(2, ads[0].length);
        // Each advert's dataType must come back as the TopicType constant that the request asked
        // for.
        assertEquals(TopicType.TOPIC, ads[0][0].dataType);
        assertEquals(TopicType.TOPIC, ads[0][1].dataType);
    }
}
