/*
 * Drives the app's request manager against the test server and checks what ApiDispatcher hands to
 * the observers registered on ApiService.apiManager: whole answers per request type, answers
 * routed by sub key, errors and pending state, and what happens with tokens and cookies. Each test
 * registers a Heard observer for one ApiType before it sends the request, then Heard.await idles
 * the app until the n-th notification has come. The parse helper calls a CookieStringRequest's
 * response parsing directly, so header handling is checked without any network. Some tests change
 * static state in ApiDispatcher or CookieStringRequest.
 */
package com.dorrevik.ng.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.BaseBo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.common.CookieStringRequest;
import com.dorrevik.ng.types.ForumSort;
import com.dorrevik.ng.types.TaskType;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/** The API client through ApiDispatcher against the stand-in server: request codes, sub keys, errors, tokens. */
public class ApiClientTest extends AppCase {

    /** What one observer was told, in order. */
    static final class Heard implements Observer {
        /**
         * Every notification in the order it came, answers and errors alike; await reads it by a
         * count that starts at 1.
         */
        final List<Object> items = new ArrayList<Object>();

        @Override
        public void update(Observable o, Object data) {
            items.add(data);
        }

        /**
         * Idles until at least count notifications have come, then returns the count-th one:
         * await(2) returns items.get(1). It fails with "nothing arrived" once WAIT passes first.
         * Because it waits for at least count, a later call with a higher count still works after
         * earlier calls.
         */
        Object await(final int count) throws Exception {
            assertTrue("nothing arrived", idleUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() {
                    return items.size() >= count;
                }
            }));
            return items.get(count - 1);
        }
    }

    /** The request's parse of an answer {"statusCode":200} that carries the header. */
    static Response<String> parse(CookieStringRequest request, String header, String value) {
        // A 200 answer whose body has a statusCode of 200 and exactly one header, so each caller
        // sees the effect of that one header alone.
        NetworkResponse answer = new NetworkResponse(200, "{\"statusCode\":200}".getBytes(),
                Collections.singletonMap(header, value), false);
        // Volley declares parseNetworkResponse protected, and this test sits in another package,
        // so the method is reached by reflection.
        return ReflectionHelpers.callInstanceMethod(request, "parseNetworkResponse",
                ReflectionHelpers.ClassParameter.from(NetworkResponse.class, answer));
    }

    @Test
    public void hotListPagesReachTheirObserver() throws Exception {
        Heard heard = new Heard();
        // The observer is added before the request, so the first page can't come with nobody
        // listening.
        ApiService.apiManager.addObserver(ApiType.API_GETGAMELIST_HOST, heard);
        ApiService.requestManager.getGameList(ForumSort.HOST, 1, ApiService.apiManager, ApiService.apiManager, true);
        AppInfo[] first = (AppInfo[]) ((ApiDispatcher.ApiResponse) heard.await(1)).data;
        // Page 2 is asked for only after page 1 has come, so await(2) can't pick up the pages in
        // the wrong order.
        ApiService.requestManager.getGameList(ForumSort.HOST, 2, ApiService.apiManager, ApiService.apiManager, true);
        ApiDispatcher.ApiResponse second = (ApiDispatcher.ApiResponse) heard.await(2);
        assertEquals(6, first.length);
        assertEquals("Bubble Pop", first[0].name);
        assertEquals(ApiType.API_GETGAMELIST_HOST, second.requestType);
        // An empty page still comes as an ApiResponse with an empty array, not as an error.
        assertEquals(0, ((AppInfo[]) second.data).length);
    }

    @Test
    public void subKeyedAnswerReachesOnlyItsSubObserver() throws Exception {
        Heard mine = new Heard();
        Heard other = new Heard();
        // Two sub keys on the same ApiType; the detail request below passes 1 as its last
        // argument.
        ApiService.apiManager.addSubObserver(ApiType.API_DETAIL, 1, mine);
        ApiService.apiManager.addSubObserver(ApiType.API_DETAIL, 2, other);
        ApiService.requestManager.getGameDetail("101", ApiService.apiManager, ApiService.apiManager, 1);
        ApiDispatcher.ApiResponse answer = (ApiDispatcher.ApiResponse) mine.await(1);
        assertEquals("Dragon Legend", ((AppInfo) answer.data).name);
        // other listens to the same request type but hears nothing, because the sub key keeps the
        // two apart.
        assertEquals(0, other.items.size());
    }

    @Test
    public void failedRequestReachesErrorObserverAndStaysPending() throws Exception {
        Heard heard = new Heard();
        ApiService.apiManager.addObserver(ApiType.API_GETSPECIALS, heard);
        // With the server stopped the request fails, and the observer gets an ApiError instead of
        // an ApiResponse.
        server.stop();
        ApiService.requestManager.getSpecials(1, ApiService.apiManager, ApiService.apiManager, true);
        ApiDispatcher.ApiError error = (ApiDispatcher.ApiError) heard.await(1);
        assertEquals(ApiType.API_GETSPECIALS, error.requestType);
        assertNotNull(error.error);
        // ApiDispatcher tracks pending requests by request code, not by ApiType.
        assertTrue(ApiDispatcher.isPending(ApiType.API_GETSPECIALS.getRequestCode()));
    }

    @Test
    public void answerWithAnyCacheControlIsParsed() throws Exception {
        // Two values with no max-age, and one with max-age plus another directive.
        for (String cacheControl : new String[] {"private", "no-store", "max-age=60, must-revalidate"}) {
            Response<String> parsed = parse(new CookieStringRequest(Request.Method.GET, "http://x", null, null),
                    "Cache-Control", cacheControl);
            BaseBo bo = new Gson().fromJson(parsed.result, BaseBo.class);
            // The header's max-age becomes the ttl of the parsed body, which has none of its own:
            // "max-age=60, must-revalidate" gives 60 and the other two give 0. The header text is
            // the assertion message, so a failing case names itself.
            assertEquals(cacheControl, cacheControl.startsWith("max-age") ? 60 : 0, bo.ttl);
        }
    }

    @Test
    public void userEndpointCarriesTheSignedInToken() throws Exception {
        signIn("apiclient", "secret");
        Heard heard = new Heard();
        ApiService.apiManager.addObserver(ApiType.API_MEMBERINFO, heard);
        ApiService.requestManager.getMemberInfo(ApiService.apiManager, ApiService.apiManager);
        Object answer = heard.await(1);
        assertEquals("apiclient", ((com.dorrevik.ng.bo.ResUser.UserInfo) ((ApiDispatcher.ApiResponse) answer).data).name);
        assertNotNull(ApiDispatcher.oauthTokens);
    }

    @Test
    public void refusedTokenSignsTheUserOut() throws Exception {
        signIn("expired", "secret");
        // Replaces the signed-in access token with one the server refuses; getMoney then sends it.
        ApiDispatcher.oauthTokens.access_token = "expired";
        ApiService.requestManager.getMoney(ApiService.apiManager, ApiService.apiManager);
        // The result of idleUntil isn't asserted here; the assertNull below reports a timeout
        // instead.
        idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return ApiDispatcher.oauthTokens == null;
            }
        });
        assertNull(ApiDispatcher.oauthTokens);
    }

    @Test
    public void newSessionCookieIsSentFromThenOn() throws Exception {
        CookieStringRequest request = new CookieStringRequest(Request.Method.GET, "http://x", null, null);
        // Both answers set a cookie through the same request; CookieStringRequest keeps it in a
        // static field that every request shares.
        parse(request, "Set-Cookie", "session=old");
        parse(request, "Set-Cookie", "session=new"); // the old session expired
        // The later Set-Cookie replaces the earlier one instead of being added to it.
        assertEquals("session=new", request.getHeaders().get("Cookie"));
        // Clears the shared static cookie so that later tests start without one.
        ReflectionHelpers.setStaticField(CookieStringRequest.class, "cookie", null); // as a new process has it
    }

    @Test
    public void rewardListWithACompletedEntryIsBuiltAfterTheUserIsSignedOut() throws Exception {
        signIn("rewardee", "secret");
        // Waits until the follow-up fetches after signing in have filled userInfo and
        // rewardAppList, so their late answers can't overwrite what this test sets up.
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return ApiDispatcher.userInfo != null && ApiDispatcher.rewardAppList != null;
            }
        }));
        Heard completion = new Heard();
        ApiService.apiManager.addObserver(ApiType.API_COMPLETION, completion);
        // Task 701 is completed first, so the reward list that follows holds a completed entry.
        ApiService.requestManager.completeTask(701, ApiService.apiManager, ApiService.apiManager);
        completion.await(1);
        Heard rewards = new Heard();
        ApiService.apiManager.addObserver(ApiType.API_REWARD, rewards);
        ApiService.requestManager.getRewards(new TaskType[0], ApiService.apiManager, ApiService.apiManager);
        ApiDispatcher.oauthTokens = null; // another answer's 405 signs the user out before this one comes
        assertTrue(rewards.await(1) instanceof ApiDispatcher.ApiResponse);
        // The answer is still turned into rewardAppList, three entries, even though no tokens are
        // left.
        assertEquals(3, ApiDispatcher.rewardAppList.length);
    }
}
