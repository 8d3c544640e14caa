/*
 * Robolectric tests pinning how the response classes parse server JSON. A success code fills each
 * getter. A code other than "A00000" keeps code and msg but skips data. Missing data, broken JSON
 * or plain text leaves an empty code. MapResponse and VideoUrlResponse get extra cases for nested
 * objects, non-string values and several formats, and RangeResponse is reached through its static
 * parseRange.
 */
package com.b.a.a.a.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void parsesEachSuccessResponse() {
        // UploadResponse exposes the nested data object through getInfo, whose accessors read
        // access_token and source.
        UploadResponse up = UploadResponse.parse(
                "{\"code\":\"A00000\",\"msg\":\"ok\",\"data\":{\"access_token\":\"t1\",\"source\":\"http://h/u\"}}");
        assertEquals("A00000", up.getCode());
        assertEquals("t1", up.getInfo().getAccessToken());
        assertEquals("http://h/u", up.getInfo().getSource());

        // FileResponse and Md5Response put the top-level file_id behind getData rather than a
        // getter of its own.
        FileResponse file = FileResponse.parse("{\"code\":\"A00000\",\"msg\":\"m\",\"file_id\":\"f1\"}");
        assertEquals("f1", file.getData());
        assertEquals("m", file.getMsg());

        Md5Response md5 = Md5Response.parse("{\"code\":\"A00000\",\"file_id\":\"f1\",\"md5\":\"abc\"}");
        assertEquals("abc", md5.getMd5());
        assertEquals("f1", md5.getData());

        assertEquals(7, CountResponse.parse("{\"code\":\"A00000\",\"data\":{\"count\":7}}").getCount());
        // The data key " k " is read back as "k", so keys are expected to be trimmed.
        assertEquals("v", ExtraResponse.parse("{\"code\":\"A00000\",\"data\":{\" k \":\"v\"}}").getExtras().get("k"));
        assertEquals("f2", FileIdInfo.parse("{\"code\":\"A00000\",\"file_id\":\"f2\"}").getFileId());
        // FileListResponse keeps its code without any data object.
        assertEquals("A00000", FileListResponse.parse("{\"code\":\"A00000\",\"msg\":\"x\"}").getCode());
        assertEquals("1", MapResponse.parse("{\"code\":\"A00000\",\"data\":{\"a\":\"1\"}}").getValues().get("a"));
    }

    @Test
    public void nonSuccessCodeKeepsMsgAndReturnsEarly() {
        CountResponse count = CountResponse.parse("{\"code\":\"C1\",\"msg\":\"bad\",\"data\":{\"count\":3}}");
        assertEquals("C1", count.getCode());
        assertEquals("bad", count.getMsg());
        // The count stays at -1 although data holds 3, so data is not read once the code is not a
        // success.
        assertEquals(-1, count.getCount());

        VideoUrlResponse urls = VideoUrlResponse.parse("{\"code\":\"C2\",\"msg\":\"no\",\"data\":{\"mp4\":{\"1\":\"u\"}}}");
        assertEquals("no", urls.getMsg());
        // Likewise the URL map comes back empty rather than null.
        assertTrue(urls.getUrlsByFormat().isEmpty());
    }

    @Test
    public void missingDataInvalidJsonAndNoBrace() {
        // a missing "data" on success drops the code, except where the parser keeps what it read
        assertEquals("", CountResponse.parse("{\"code\":\"A00000\"}").getCode());
        assertEquals("", VideoUrlResponse.parse("{\"code\":\"A00000\"}").getCode());
        UploadResponse up = UploadResponse.parse("{\"code\":\"A00000\",\"msg\":\"m\"}");
        // UploadResponse keeps the code it read before finding no data, and its info stays null.
        assertEquals("A00000", up.getCode());
        assertNull(up.getInfo());

        assertEquals("", Md5Response.parse("{\"code\":\"A00000\",").getCode());
        assertEquals("", FileIdInfo.parse("{oops").getCode());
        assertEquals("", FileResponse.parse("plain text").getCode());
        // An empty body gives the -1 default count rather than an exception.
        assertEquals(-1, CountResponse.parse("").getCount());
    }

    @Test
    public void mapResponseNestedObjectAndNonStringLeaf() {
        MapResponse nested = MapResponse.parse("{\"code\":\"A00000\",\"data\":{\"a\":{\"b\":\"c\"},\"d\":\"e\"}}");
        assertEquals("c", ((Map<?, ?>) nested.getValues().get("a")).get("b"));
        assertEquals("e", nested.getValues().get("d"));

        MapResponse leaf = MapResponse.parse("{\"code\":\"A00000\",\"msg\":\"m\",\"data\":{\"a\":\"1\",\"n\":5}}");
        // One numeric leaf (n: 5) empties the whole map, yet code and msg are still set.
        assertTrue(leaf.getValues().isEmpty());
        assertEquals("A00000", leaf.getCode());
        assertEquals("m", leaf.getMsg());
    }

    @Test
    public void videoUrlResponseFormats() {
        VideoUrlResponse mp4 = VideoUrlResponse.parse("{\"code\":\"A00000\",\"data\":{\"mp4\":{\"96\":\"u96\",\"1\":2}}}");
        // Size counts formats, so one entry for mp4; the numeric 2 under quality 1 comes back as
        // the string "2", unlike in MapResponse.
        assertEquals(1, mp4.getUrlsByFormat().size());
        assertEquals("u96", mp4.getUrlsByFormat().get("mp4").get("96"));
        assertEquals("2", mp4.getUrlsByFormat().get("mp4").get("1"));

        VideoUrlResponse both = VideoUrlResponse.parse(
                "{\"code\":\"A00000\",\"data\":{\"mp4\":{\"3\":\"a\"},\"m3u8\":{\"2\":\"b\"}}}");
        assertEquals("a", both.getUrlsByFormat().get("mp4").get("3"));
        assertEquals("b", both.getUrlsByFormat().get("m3u8").get("2"));
    }

    @Test
    public void rangeResponseThroughParseRange() {
        RangeResponse range = (RangeResponse) RangeResponse.parseRange(
                "{\"code\":\"A00000\",\"range_md5\":\"r5\",\"file_range_accepted\":\"0-9\",\"file_id\":\"f\"}");
        // Range fields come from range_md5 and file_range_accepted, and file_id again lands in
        // getData.
        assertEquals("r5", range.getRangeMd5());
        assertEquals("0-9", range.getAcceptedRange());
        assertEquals("f", range.getData());

        RangeResponse broken = (RangeResponse) RangeResponse.parseRange("{\"code\":\"A00000\",");
        assertEquals("", broken.getCode());
        // Even non-JSON input yields a RangeResponse, with an empty accepted range.
        assertEquals("", ((RangeResponse) RangeResponse.parseRange("none")).getAcceptedRange());
    }
}
