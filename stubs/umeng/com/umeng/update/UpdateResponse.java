// Stand-in for the Umeng update SDK's com.umeng.update.UpdateResponse (the app reads no field of it).
package com.umeng.update;

public class UpdateResponse {
}
