// Stand-in for the Tencent IM SDK (com.tencent): a friend group. The app names it as a type only.
package com.tencent;

public class TIMFriendGroup {
}
