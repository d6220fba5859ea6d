/*
 * Checks how Request builds its url, signature, HTTP method and gzipped body.
 */
package com.eltenix.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void signedRequestEndsWithTheSignatureAndZipsItsBody() throws Exception {
        Sdk.init();
        Request request = new Request("http://127.0.0.1/web");
        request.addParameter("id", "app key");
        request.addParameter("f", "get");
        request.addParameter("prev", null);
        byte[] body = "{\"a\":1}".getBytes();
        request.setPostData(body);
        request.setNeedSigned(true);

        // The signed text is each non-null parameter as name=value with no separators, f before id
        // though added second, then the body and the secret. The MD5 is zero-padded to 32 hex
        // digits, the url encodes the space as + and the signature is appended as s.
        String signed = "f=getid=app key{\"a\":1}" + Sdk.SECRET;
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes())));
        assertEquals("http://127.0.0.1/web?f=get&id=app+key&s=" + md5, request.getFullUrl());
        assertEquals(HttpMethod.POST, request.getHttpMethod());
        assertArrayEquals(body, new GZIPInputStream(new ByteArrayInputStream(request.getZippedPostData())).readAllBytes());

        // Without post data the method is GET, and parameters join an existing query with &.
        Request get = new Request("http://127.0.0.1/graph/42/?access_token=t");
        get.addParameter("a", 1);
        assertEquals("http://127.0.0.1/graph/42/?access_token=t&a=1", get.getFullUrl());
        assertEquals(HttpMethod.GET, get.getHttpMethod());
    }
}
