/*
 * Shows the signed-in user's notice messages, loaded from "message/list" when the fragment first
 * becomes visible and again on each pull-down refresh. Tapping an item posts to "message/read". On
 * success it sets that item's read flag locally and redraws the list, and items with isMessage 0
 * then open in a web page built from noticeUrl plus the id. The fragment and the adapter share one
 * mNoticeMsgs list, so every change edits that list in place and then calls notifyDataSetChanged.
 */
package com.soltafen.user.ui.user.fragments

import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.NoticeMsg
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.NoticeMsgAdapter
import com.velrero.user.R
import org.jetbrains.anko.startActivity

class NoticeMessageFragment : RecyclerFragment() {

  /**
   * Read lazily from the default MMKV store on first use, and null if no "userId" was ever saved.
   */
  private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

  /**
   * The adapter is handed this same instance, so it must be cleared or filled in place and never
   * replaced.
   */
  private val mNoticeMsgs = arrayListOf<NoticeMsg>()

  private val noticeMsgAdapter: NoticeMsgAdapter by lazy { NoticeMsgAdapter(mNoticeMsgs) }

  override fun setAdapter(): NoticeMsgAdapter {
    return noticeMsgAdapter
  }

  override fun getMode() = SwipeRefreshRecyclerLayout.Mode.Top

  override fun onFirstVisibleToUser() {
    setEmptyView(msg = "您当前没有公告消息", imgId = R.mipmap.empty_msg)
    noticeMsgAdapter.setOnItemClickListener { _, position ->
      val item  = mNoticeMsgs[position]
      changeMsgState(item)
    }
    showDialog()
    getData()
  }


  private fun getData() {
    ApiEndpoints.apiService.post("message/list", mapOf("userId" to userId).toRequestBody())
        .applySchedulers()
        .subscribe(object : RespSubscriber<ArrayList<NoticeMsg>>(this) {
          override fun onSuccess(resp: ArrayList<NoticeMsg>?, msg: String?) {
            // Clearing first makes a refresh replace the list rather than append to it, and a null
            // or empty response leaves it empty.
            this@NoticeMessageFragment.mNoticeMsgs.clear()
            if (null != resp && !resp.isEmpty()) {
              this@NoticeMessageFragment.mNoticeMsgs.addAll(resp)
            }
            noticeMsgAdapter.notifyDataSetChanged()
          }

          override fun showToast(): Boolean = true

          override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
          }
        })
  }


  private fun changeMsgState(msg: NoticeMsg) {
    showDialog()
    // A missing id is sent as an empty string.
    val id = msg.id ?: ""
    ApiEndpoints.apiService.post("message/read", mapOf("id" to id, "userId" to userId).toRequestBody())
        .applySchedulers()
        .subscribe(object : RespSubscriber<JsonObject>(this) {
          override fun onSuccess(resp: JsonObject?, message: String?) {
            // isMessage 1 sets messageIsRead, and any other value sets noticeIsRead.
            if (msg.isMessage == 1) msg.messageIsRead = 1 else msg.noticeIsRead = 1
            noticeMsgAdapter.notifyDataSetChanged()
            // Only isMessage 0 opens the detail page; any other value just marks the item read.
            if (0 ==
                msg.isMessage) {
              requireActivity().startActivity<WebViewActivity>("url" to ApiEndpoints.noticeUrl + id, "title" to "公告详情")
            }
          }

          override fun showToast(): Boolean = true

          override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
          }
        })
  }


  fun onClear() {
    mNoticeMsgs.clear()
    noticeMsgAdapter.notifyDataSetChanged()
  }

  override fun pullDownRefresh() {
    super.pullDownRefresh()
    getData()
  }

  /**
   * Only the base behaviour runs, so no further page is requested.
   */
  override fun loadMore() {
    super.loadMore()
  }
}
