package com.valrenix.lsccqa;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The upload server's API: a recorded call's WAV bytes, posted with the session's HATP token.
 */
public interface Apis {
    @POST("dial/upload")
    Call<ResponseBody> uploadDial(@Header("Authorization") String hatp,
                                  @Query("clueID") String clueID,
                                  @Query("no") String no,
                                  @Query("beginMs") long beginMs,
                                  @Query("filepath") String filepath,
                                  @Body RequestBody body);
}
