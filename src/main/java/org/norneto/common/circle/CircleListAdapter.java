/*
 * Shows a feed of circle posts in a RecyclerView, first from a disk cache and then page by page
 * from the server. Each network call (load a page, delete a post, add or delete a comment) runs on
 * its own new thread, builds a form carrying the app name and session id, parses a JsonResult and
 * hands the outcome to the UI thread through the host. A nonzero retCode is shown as a toast with
 * retMsg, and HTTP or parse failures are only logged. The feed list, pageNo and hasNextPage are
 * shared between these calls and change only in UI-thread callbacks and in onRefresh. Each post
 * row holds a nested thumbnail grid and a nested comment list, and its comment panel keeps the
 * reply target on the row holder until send.
 */
package org.norneto.common.circle;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.norneto.cache.CacheFactory;
import org.norneto.cache.DiskCache;
import org.norneto.common.R;
import org.norneto.common.circle.activity.CirclePicPreviewActivity;
import org.norneto.common.circle.activity.ProfileActivity;
import org.norneto.common.circle.json.CircleInfo;
import org.norneto.common.circle.json.CommentInfo;
import org.norneto.common.circle.json.DataPage;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.loadmore.SwipeToLoadLayout;
import org.norneto.common.util.DateUtils;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.NetworkConfig;
import org.norneto.common.util.SessionManager;

public class CircleListAdapter extends RecyclerView.Adapter {

    private final static String TAG = CircleListAdapter.class.getName();
    /**
     * Four thumbnail columns share the screen width left after 78dp of margins, and each cell then
     * loses 2dp of spacing; for a 1080px screen at density 3 this is (1080 - 234) / 4 = 211
     * (integer division), minus 6, giving 205px. Being static final, it is computed once when the
     * class loads.
     */
    public final static int THUMB_SIZE = (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(78f)) / 4 - SizeUtils.dp2px(2f);
    /**
     * Used when a post has exactly one picture, so the single image spans two cells; 410px in the
     * example above.
     */
    public final static int LARGE_THUMB_SIZE = THUMB_SIZE * 2;
    /**
     * Feed rows in display order. The constructor may replace this reference with the cached list;
     * after that it is only changed in place (clear, addAll, remove), so rows that captured it in
     * bindCircle still see later changes.
     */
    List<CircleInfo> circles = new ArrayList<>();
    /**
     * Last page number that loaded successfully. It moves only when a page arrives, so a failed
     * load-more asks for the same next page again.
     */
    private int pageNo = 1;
    /**
     * Set from the server's last page answer. The loaders read it to choose the next page and to
     * turn load-more on or off.
     */
    private boolean hasNextPage = true;
    /**
     * Posted after every load started by the constructor or onLoadMore, whatever the outcome, so
     * the footer spinner always stops. Load-more stays enabled only while the server reports
     * another page.
     */
    Runnable stopLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            swipeLayout.setLoadingMore(false);
            swipeLayout.setLoadMoreEnabled(hasNextPage);
        }
    };
    CircleHost host;
    /**
     * Stays null when CacheFactory.create throws; loadCircles checks for this before writing.
     */
    private DiskCache cache;

    /**
     * swipeLayout must be assigned before loadCircles runs, because stopLoadingRunnable reads it
     * when the first load finishes. The cached list, keyed by host.getCircleId(), is shown at
     * once, and the page-1 load that follows uses refresh=true, so a successful answer replaces
     * the cached rows rather than appending to them.
     */
    public CircleListAdapter(final SwipeToLoadLayout layout, CircleHost host) {
        this.swipeLayout = layout;
        this.host = host;
        //加载缓存circles
        try {
            int versionCode = AppUtils.getAppVersionCode();
            // 1024 * 1024 = 1048576, passed as the cache's maximum size together with a lifetime
            // of three days in milliseconds.
            long maxSize = 1024 * 1024;
            cache = CacheFactory.create(host.getContext(), versionCode, maxSize, TimeUnit.DAYS.toMillis(3L), new com.google.gson.Gson());
            Type type = new com.google.gson.reflect.TypeToken<List<CircleInfo>>() {
            }.getType();
            circles = cache.get(host.getCircleId(), type);
            // cache.get can yield null when nothing is stored under this key; an empty list keeps
            // getItemCount and bindCircle working.
            if (circles == null) {
                circles = new ArrayList<>();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //加载服务器circle
        loadCircles(stopLoadingRunnable, CircleSettings.getInstance().getPageSize(), pageNo, true);
    }

    @Override
    public int getItemCount() {
        return circles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCircleHolder(parent, viewType);
    }

    /**
     * Posts a comment or a reply in the background. The server answers with the circle's full
     * comment list, and that list replaces the adapter's comments, so the row shows the server's
     * order and content rather than a local insert. The send button, disabled by the caller, is
     * re-enabled in the finally block.
     */
    public void sendComment(final long circleId, final int typeId, final CommentInfo replyTo, final EditText input, final LinearLayout panel, final CommentAdapter adapter, final Button button) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                String data = null;
                OkHttpClient client = NetworkConfig.createHttpClient();
                // The comment text is read from the EditText when this thread runs, not when send
                // was tapped.
                FormBody.Builder multipartBuilder = new FormBody.Builder()
                        .add("app_name", CircleSettings.getInstance().getCircleId())
                        .add("session_id", SessionManager.getInstance().getSessionId())
                        .add("circle_id", String.valueOf(circleId))
                        .add("type_id", String.valueOf(typeId))
                        .add("text_msg", input.getText().toString());
                // Reply fields are sent only for a reply, where replyTo is the comment being
                // answered; for a plain comment replyTo is null and the server gets no reply
                // target.
                if (replyTo != null) {
                    multipartBuilder.add("reply_user_id", replyTo.getAuthorUserId())
                            .add("reply_app_name", replyTo.getAuthorAppName())
                            .add("reply_user_type", String.valueOf(replyTo.getAuthorUserType()));
                }
                FormBody multipartBody = multipartBuilder.build();
                Request request = new Request.Builder()
                        .url("https://api.example/service/comment_add")
                        .post(multipartBody)
                        .build();
                Response resp = null;
                try {
                    final Type type = new com.google.gson.reflect.TypeToken<JsonResult<List<CommentInfo>>>() {
                    }.getType();
                    // A blocking call, which is why each request runs on its own thread.
                    resp = client.newCall(request).execute();
                    if (resp.isSuccessful()) {
                        data = resp.body().string();
                        if (data != null) {
                            final com.google.gson.Gson mapper = new com.google.gson.Gson();
                            final JsonResult<List<CommentInfo>> result = mapper.fromJson(data, type);
                            // Gson returns null for an empty body. Throwing here sends that case
                            // to the generic catch, which logs the raw data.
                            if (result == null) {
                                throw new JsonParseException("empty answer");
                            }
                            // Views and adapters may only be touched on the UI thread, so the
                            // result is applied in a posted runnable.
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On a server-side error the typed text and the open panel are
                                    // left as they were, so the user can send again.
                                    if (result.retCode != 0) {
                                        Toast.makeText(host.getContext(), result.retMsg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        adapter.setComments(result.result);
                                        adapter.notifyDataSetChanged();
                                        // The input is cleared and the panel hidden only after the
                                        // server has accepted the comment.
                                        input.getText().clear();
                                        panel.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    } else {
                        // A non-2xx status is only logged and the user sees no message; the button
                        // is still re-enabled in finally.
                        Log.e(TAG, "url:https://api.example/service/comment_add, server response http code:" + resp.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    // Closes the response on every path, including early failures where resp is
                    // still null.
                    IoUtils.closeQuietly(resp);
                    // Enabled again once the request ends, whether the comment was sent or not.
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.setClickable(true);
                        }
                    });
                }
            }

        };
        thread.start();
    }

    /**
     * Deletes the circle on the server, then drops the circle with that id from the given list only
     * if retCode is 0.
     */
    public void deleteCircle(final long circleId, final List<CircleInfo> circles) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                String data = null;
                OkHttpClient client = NetworkConfig.createHttpClient();
                // The server identifies the post only by circle_id; who may delete it is carried
                // by session_id.
                FormBody multipartBody = new FormBody.Builder()
                        .add("app_name", CircleSettings.getInstance().getCircleId())
                        .add("session_id", SessionManager.getInstance().getSessionId())
                        .add("circle_id", String.valueOf(circleId))
                        .build();
                Logger.info(TAG, "url:" + "https://api.example/service/circle_delete");
                Request request = new Request.Builder()
                        .url("https://api.example/service/circle_delete")
                        .post(multipartBody)
                        .build();
                Response resp = null;
                try {
                    final Type type = new com.google.gson.reflect.TypeToken<JsonResult<String>>() {
                    }.getType();
                    resp = client.newCall(request).execute();
                    if (resp.isSuccessful()) {
                        data = resp.body().string();
                        if (data != null) {
                            final com.google.gson.Gson mapper = new com.google.gson.Gson();
                            final JsonResult<String> result = mapper.fromJson(data, type);
                            if (result == null) {
                                throw new JsonParseException("empty answer");
                            }
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list reference was captured when the row was bound, so
                                    // the removal applies to the list the adapter is showing.
                                    if (result.retCode != 0) {
                                        Toast.makeText(host.getContext(), result.retMsg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Removes the circle by its id, wherever it stands now.
                                        for (int i = 0; i < circles.size(); i++) {
                                            if (circles.get(i).getCircleId() == circleId) {
                                                circles.remove(i);
                                                break;
                                            }
                                        }
                                        // Only the in-memory list changes here; the disk cache
                                        // keeps the deleted post until the next successful page
                                        // load writes the list again.
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "url:https://api.example/service/circle_delete, server response http code:" + resp.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    IoUtils.closeQuietly(resp);
                }
            }

        };
        thread.start();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindCircle((CircleViewHolder) viewHolder, position);
    }

    /**
     * Fetches one page, pageNo, of pageSize posts from an endpoint named by host.getCircleName().
     * On success, refresh=true clears the list before the records are appended, and the whole list
     * is written to the cache. hasNextPage and pageNo then take the server's answer and the
     * requested page. The callback is posted after the try block on every outcome, including HTTP
     * errors, parse errors, nonzero retCode and a null page.
     */
    public void loadCircles(final Runnable callback, final int pageSize, final int pageNo, final boolean refresh) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                String data = null;
                OkHttpClient client = NetworkConfig.createHttpClient();
                FormBody multipartBody = new FormBody.Builder()
                        .add("app_name", CircleSettings.getInstance().getCircleId())
                        .add("session_id", SessionManager.getInstance().getSessionId())
                        .add("page_size", String.valueOf(pageSize))
                        .add("page_no", String.valueOf(pageNo))
                        .build();
                // The circle name becomes the last path segment, so different hosts load from
                // different feeds with the same request form.
                String url = "https://api.example/service/" + host.getCircleName();
                Logger.info(TAG, "url:" + url);
                Request request = new Request.Builder()
                        .url(url)
                        .post(multipartBody)
                        .build();
                Response resp = null;
                try {
                    final Type type = new com.google.gson.reflect.TypeToken<JsonResult<DataPage<CircleInfo>>>() {
                    }.getType();
                    resp = client.newCall(request).execute();
                    if (resp.isSuccessful()) {
                        data = resp.body().string();
                        if (data != null) {
                            final com.google.gson.Gson mapper = new com.google.gson.Gson();
                            final JsonResult<DataPage<CircleInfo>> result = mapper.fromJson(data, type);
                            if (result == null) {
                                throw new JsonParseException("empty answer");
                            }
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.retCode != 0) {
                                        Toast.makeText(host.getContext(), result.retMsg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // A successful answer without a page changes nothing: the
                                        // list stays as it was and no notify is sent.
                                        DataPage<CircleInfo> dataPage = result.result;
                                        if (dataPage != null) {
                                            // Example: onRefresh passes page 1 with refresh=true,
                                            // which replaces the list; onLoadMore from pageNo 2
                                            // passes page 3 with refresh=false, which appends to
                                            // it.
                                            if (refresh) {
                                                circles.clear();
                                            }
                                            circles.addAll(dataPage.getRecord());
                                            //缓存到本地
                                            try {
                                                // No cache when it could not be opened.
                                                if (cache != null) {
                                                    // The full accumulated list is stored, not just this
                                                    // page, so the next start shows every page loaded so
                                                    // far.
                                                    cache.put(host.getCircleId(), circles);
                                                }
                                            } catch (IOException e) {
                                                Log.e(TAG, e.getMessage(), e);
                                            }
                                            hasNextPage = dataPage.hasNextPage();
                                            // The qualified name is needed because the pageNo
                                            // parameter shadows the field; the requested page is
                                            // stored only now that it has loaded.
                                            CircleListAdapter.this.pageNo = pageNo;
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "url:" + url + ", server response http code:" + resp.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    IoUtils.closeQuietly(resp);
                }
                // This runs after the result runnable has been posted, so a loading indicator is
                // stopped whether or not the list changed.
                if (callback != null) {
                    host.runOnUiThread(callback);
                }
            }
        };
        thread.start();
    }

    /**
     * Rebinds every part of a recycled row, because holders are reused across posts: each listener
     * and visibility is set on both branches. circles is copied to a final local so the delete
     * listener can reach the list that is current when the row is bound.
     */
    public void bindCircle(final CircleViewHolder holder, final int position) {
        final List<CircleInfo> circles = this.circles;
        final CircleInfo circle = circles.get(position);
        // With no logo path Picasso is not called, so the view keeps whatever image it already
        // has.
        if (circle.getAuthorLogoPath() != null) {
            Picasso.with(host.getContext()).load("https://api.example/service" + circle.getAuthorLogoPath())
                    .placeholder(R.drawable.default_nor_avatar)
                    .error(R.drawable.default_nor_avatar)
                    .resize(SizeUtils.dp2px(42f), SizeUtils.dp2px(42f))
                    .centerCrop()
                    .into(holder.avatar);
        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty session id is the only check before opening a profile; with an empty
                // one the tap does nothing.
                if (SessionManager.getInstance().getSessionId().length() > 0) {
                    ProfileActivity.start2(host.getActivity2(), circle.getUserId());
                }
            }
        });
        holder.nickName.setText(circle.getNickName());
        holder.message.setText(circle.getTextMsg());
        // The address line is hidden for both null and empty text, so no blank line is left in the
        // row.
        if (circle.getAddress() != null && circle.getAddress().length() > 0) {
            holder.address.setText(circle.getAddress());
            holder.address.setVisibility(View.VISIBLE);
        } else {
            holder.address.setVisibility(View.GONE);
        }
        //display pictures
        ArrayList<String> urls = NetworkConfig.buildImageUrls(circle, circle.getPictures());
        // Each bind makes a new picture adapter and a four-column grid; PictureAdapter sizes every
        // cell from how many URLs there are.
        PictureAdapter adapter = new PictureAdapter(urls);
        holder.picturesList.setAdapter(adapter);
        CustomGridLayoutManager manager = new CustomGridLayoutManager(host.getContext(), 4);
        holder.picturesList.setLayoutManager(manager);

        holder.postTime.setText(DateUtils.formatRelativeTime(circle.getAddTime()));

        // Delete is offered only when the post's user id, app name and user type all match the
        // current session.
        if (SessionManager.getInstance().isSameSession(circle.getUserId(), circle.getAppName(), circle.getUserType())) {
            // 自己的Circle
            holder.deleteButton.setText("删除");
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCircle(circle.getCircleId(), circles);
                }
            });
        } else {
            // Other people's posts get an empty label and a do-nothing listener, which overwrites
            // the delete listener a recycled holder may still carry.
            holder.deleteButton.setText("");
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        //display comments
        final CommentAdapter cl_adapter = new CommentAdapter(holder, circle);
        holder.commentsList.setAdapter(cl_adapter);
        CustomLinearLayoutManager cl_manager = new CustomLinearLayoutManager(host.getContext());

        holder.commentsList.setLayoutManager(cl_manager);

        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon toggles the panel. Opening it always resets the row to a plain
                // comment, dropping any reply target chosen before.
                if (holder.commentPanel.getVisibility() == View.VISIBLE) {
                    holder.commentPanel.setVisibility(View.GONE);
                    host.onBack();
                } else {
                    holder.commentPanel.setVisibility(View.VISIBLE);
                    holder.commentInput.requestFocus();
                    host.refresh();
                    holder.replyTo = null;
                    holder.commentType = CommentInfo.TYPE_COMMENT;
                }
            }
        });

        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request to block repeat sends of the same text; sendComment
                // re-enables it when its request ends.
                holder.sendButton.setClickable(false);
                sendComment(circle.getCircleId(), holder.commentType, holder.replyTo, holder.commentInput, holder.commentPanel, cl_adapter, holder.sendButton);
                // Called right away, without waiting for the server's answer.
                host.onBack();
            }
        });
    }

    /**
     * Deletes one comment in the background. As with sendComment, the server answers with the
     * remaining comment list, which replaces the adapter's list on success. This method posts its
     * result through host.getActivity2() rather than host directly.
     */
    public void deleteComment(final CommentInfo comment, final CommentAdapter commentAdapter) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                String data = null;
                OkHttpClient client = NetworkConfig.createHttpClient();
                // The comment is identified by its own id together with its circle's id.
                FormBody multipartBody = new FormBody.Builder()
                        .add("app_name", CircleSettings.getInstance().getCircleId())
                        .add("session_id", SessionManager.getInstance().getSessionId())
                        .add("circle_id", String.valueOf(comment.getCircleId()))
                        .add("comment_id", String.valueOf(comment.getCommentId()))
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.example/service/comment_delete")
                        .post(multipartBody)
                        .build();
                Response resp = null;
                try {
                    final Type type = new com.google.gson.reflect.TypeToken<JsonResult<List<CommentInfo>>>() {
                    }.getType();
                    resp = client.newCall(request).execute();
                    if (resp.isSuccessful()) {
                        data = resp.body().string();
                        if (data != null) {
                            final com.google.gson.Gson mapper = new com.google.gson.Gson();
                            final JsonResult<List<CommentInfo>> result = mapper.fromJson(data, type);
                            if (result == null) {
                                throw new JsonParseException("empty answer");
                            }
                            host.getActivity2().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.retCode != 0) {
                                        Toast.makeText(host.getContext(), result.retMsg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        commentAdapter.setComments(result.result);
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "url:https://api.example/service/comment_delete, server response http code:" + resp.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    IoUtils.closeQuietly(resp);
                }
            }

        };
        thread.start();
    }

    public void onLoadMore(final SwipeToLoadLayout layout) {
        // Asks for the next page while the server reported another one; pageNo advances once that
        // page has loaded. Once it reports none, stopLoadingRunnable turns load-more off.
        loadCircles(stopLoadingRunnable, CircleSettings.getInstance().getPageSize(), hasNextPage ? pageNo + 1 : pageNo, false);
    }

    /**
     * Starts over from page 1 and assumes more pages until the server says otherwise. The callback
     * here only stops the refresh spinner, so the load-more switch is not updated by a refresh.
     */
    public void onRefresh(SwipeToLoadLayout layout) {
        final SwipeToLoadLayout ll = layout;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ll.setRefreshing(false);
            }
        };
        pageNo = 1;
        hasNextPage = true;
        loadCircles(runnable, CircleSettings.getInstance().getPageSize(), pageNo, true);
    }

    /**
     * Assigned in the constructor and used only by stopLoadingRunnable.
     */
    SwipeToLoadLayout swipeLayout;

    public CircleViewHolder createCircleHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_a_circle, parent, false);
        CircleViewHolder holder = new CircleViewHolder(view);
        // The holder is also stored as the view's tag.
        view.setTag(holder);
        return holder;
    }

    /**
     * Besides its views, the holder keeps the panel state for its row: replyTo is the comment
     * being answered or null, and commentType is what sendComment sends as type_id. Because this
     * state sits on the holder, it stays with the row view rather than with a post.
     */
    static class CircleViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView nickName;
        public TextView message;
        public TextView address;
        public RecyclerView picturesList;
        public TextView postTime;
        public TextView deleteButton;
        public ImageView commentIcon;
        public LinearLayout commentPanel;
        public EditText commentInput;
        public Button sendButton;
        public RecyclerView commentsList;
        public CommentInfo replyTo;
        /**
         * Starts as a plain comment until a comment's text is tapped.
         */
        public int commentType = CommentInfo.TYPE_COMMENT;

        public CircleViewHolder(View view) {
            super(view);

            avatar = (ImageView) view.findViewById(R.id.ivLogo);
            nickName = (TextView) view.findViewById(R.id.tvNickName);
            message = (TextView) view.findViewById(R.id.tvMsg);
            address = (TextView) view.findViewById(R.id.tvPositionName);
            picturesList = (RecyclerView) view.findViewById(R.id.recyclerPictures);
            postTime = (TextView) view.findViewById(R.id.tvPostTime);
            deleteButton = (TextView) view.findViewById(R.id.tvDelete);
            commentIcon = (ImageView) view.findViewById(R.id.ivComment);
            commentPanel = (LinearLayout) view.findViewById(R.id.llComment);
            commentInput = (EditText) view.findViewById(R.id.etComment);
            sendButton = (Button) view.findViewById(R.id.btnComment);
            commentsList = (RecyclerView) view.findViewById(R.id.recyclerComments);
        }
    }

    /**
     * Thumbnail grid for one post. A single picture is shown at double size; any other count uses
     * the four-column size.
     */
    private class PictureAdapter extends RecyclerView.Adapter {
        private ArrayList<String> urls;

        public PictureAdapter(ArrayList<String> urls) {
            this.urls = urls;
        }

        @Override
        public int getItemCount() {
            // A null URL list gives an empty grid instead of an exception.
            return urls != null ? urls.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPictureHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindPicture((PictureViewHolder) viewHolder, position);
        }

        public void bindPicture(final PictureViewHolder holder, final int position) {
            String url = urls.get(position);
            int thumbSize = THUMB_SIZE;
            // The same one-picture rule as in createPictureHolder, so the Picasso resize matches
            // the size already set on the view.
            if (urls.size() == 1) {
                thumbSize = LARGE_THUMB_SIZE;
            }
            Picasso.with(host.getContext()).load(url).resize(thumbSize, thumbSize).centerCrop().into(holder.picture);
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped thumbnail is the shared element for the transition into the
                    // preview, under the name "photos".
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(host.getActivity2(), holder.picture, "photos");
                    Intent intent = new Intent(host.getContext(), CirclePicPreviewActivity.class);
                    // The preview gets the full URL list and the tapped index, so it can open on
                    // that picture and page through the rest.
                    intent.putExtra("position", position);
                    intent.putStringArrayListExtra("urls", urls);
                    host.startActivity(intent, options.toBundle());
                }
            });
        }

        /**
         * Fixes the cell size when the holder is created; the size depends only on whether the
         * post has one picture.
         */
        public PictureViewHolder createPictureHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_a_circle_picture, parent, false);
            PictureViewHolder holder = new PictureViewHolder(view);
            if (urls.size() == 1) {
                holder.setSize(LARGE_THUMB_SIZE);
            } else {
                holder.setSize(THUMB_SIZE);
            }
            view.setTag(holder);
            return holder;
        }
    }

    static class PictureViewHolder extends RecyclerView.ViewHolder {
        public ImageView picture;

        public PictureViewHolder(View view) {
            super(view);

            picture = (ImageView) view.findViewById(R.id.ivPicture);
        }

        /**
         * Changes both sides of the existing layout params in place; requestLayout makes the new
         * size take effect.
         */
        public void setSize(int size) {
            picture.getLayoutParams().width = size;
            picture.getLayoutParams().height = size;
            picture.requestLayout();
        }
    }

    /**
     * Comment list for one post row. It starts from the circle's own comment list, so comments
     * come from the feed data until a send or delete replaces them. It also keeps the row holder,
     * so comment taps can open the row's reply panel.
     */
    private class CommentAdapter extends RecyclerView.Adapter {
        private List<CommentInfo> comments;
        private CircleInfo circle;
        private CircleViewHolder holder;

        public CommentAdapter(CircleViewHolder holder, CircleInfo circle) {
            this.holder = holder;
            this.circle = circle;
            this.comments = circle.getCommentList();
        }

        @Override
        public int getItemCount() {
            // A post with no comment list shows zero rows.
            return comments != null ? comments.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Plain comments and replies share one row layout; bindComment chooses the text form
            // from each comment's type id.
            return CommentInfo.TYPE_COMMENT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCommentHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindComment((CommentViewHolder) viewHolder, position);
        }

        /**
         * Keeps the circle's own list in step, so a rebound row shows the same comments. Does not
         * notify. Callers follow it with notifyDataSetChanged.
         */
        public void setComments(List<CommentInfo> comments) {
            this.comments = comments;
            circle.setCommentList(comments);
        }

        /**
         * Builds the row text from clickable spans: "author：message" for a plain comment, and
         * "author回复replied-to：message" for any other type, where each name opens that user's
         * profile. Tapping the text sets up a reply to this comment or closes the panel, and a
         * long press on one's own comment opens the delete menu.
         */
        public void bindComment(CommentViewHolder viewHolder, int position) {
            final CommentInfo comment = comments.get(position);
            // ClickableSpan taps only reach the spans when the TextView uses LinkMovementMethod.
            viewHolder.message.setMovementMethod(LinkMovementMethod.getInstance());
            if (comment.getTypeId() == CommentInfo.TYPE_COMMENT) {
                //display text: "xxxx：msg"
                int color = host.getContext().getResources().getColor(R.color.color_circle_nick_name);
                ClickableSpan nickNameClickSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);//设置文字颜色
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        // For a plain comment, a tap on the author's name shows a login prompt
                        // when there is no session; in the reply form below the same tap without a
                        // session does nothing.
                        if (SessionManager.getInstance().getSessionId().length() > 0) {
                            ProfileActivity.start2(host.getActivity2(), comment.getAuthorUserId());
                        } else {
                            Toast.makeText(host.getContext(), "请登录", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                SpanUtils ssb = new SpanUtils()
                        .append(comment.getAuthorNickName()).setClickSpan(nickNameClickSpan)
                        .append("：").append(comment.getTextMsg());
                viewHolder.message.setText(ssb.create());
            } else {
                //display text: "xxxx回复xxxx：msg"
                int color = host.getContext().getResources().getColor(R.color.color_circle_nick_name);
                ClickableSpan nickNameClickSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);//设置文字颜色
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        if (SessionManager.getInstance().getSessionId().length() > 0) {
                            ProfileActivity.start2(host.getActivity2(), comment.getAuthorUserId());
                        }
                    }
                };

                SpanUtils ssb = new SpanUtils()
                        .append(comment.getAuthorNickName()).setClickSpan(nickNameClickSpan).append("回复");
                ClickableSpan replyNickNameClickSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);//设置文字颜色
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        if (SessionManager.getInstance().getSessionId().length() > 0) {
                            ProfileActivity.start2(host.getActivity2(), comment.getReplyUserId());
                        }
                    }
                };
                ssb.append(comment.getReplyNickName()).setClickSpan(replyNickNameClickSpan).append("：").append(comment.getTextMsg());
                viewHolder.message.setText(ssb.create());
            }
            // The message tap works on the row's panel: closing it drops the reply target, and
            // opening it aims the panel at this comment's author with TYPE_REPLY.
            viewHolder.message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.commentPanel.getVisibility() == View.VISIBLE) {
                        holder.commentPanel.setVisibility(View.GONE);
                        host.onBack();
                        holder.replyTo = null;
                        holder.commentType = CommentInfo.TYPE_COMMENT;
                    } else {
                        // The hint names the author being answered; the comment icon's open path
                        // does not change this hint.
                        holder.commentInput.setHint("回复" + comment.getAuthorNickName());
                        holder.replyTo = comment;
                        holder.commentType = CommentInfo.TYPE_REPLY;
                        holder.commentInput.requestFocus();
                        host.refresh();
                        holder.commentPanel.setVisibility(View.VISIBLE);
                    }
                }
            });
            final CommentMenuListener menuListener = new CommentMenuListener(this, comment);
            // Only the current user's own comments get the long-press delete menu, matched by
            // author user id, app name and user type.
            if (SessionManager.getInstance().isSameSession(comment.getAuthorUserId(), comment.getAuthorAppName(), comment.getAuthorUserType())) {
                //自己的评论
                viewHolder.message.setTextIsSelectable(false);
                viewHolder.message.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        //popup menu
                        PopupMenu popupMenu = new PopupMenu(host.getContext(), v);
                        popupMenu.setOnMenuItemClickListener(menuListener);
                        popupMenu.inflate(R.menu.menu_comment);
                        popupMenu.show();
                        return true;
                    }
                });
            } else {
                //其他人的评论
                viewHolder.message.setTextIsSelectable(true);
                viewHolder.message.setOnLongClickListener(null);
            }
        }

        public CommentViewHolder createCommentHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_a_circle_comment, parent, false);
            CommentViewHolder holder = new CommentViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }

    /**
     * Handles the popup menu of one's own comment. Only the delete item starts a request; the
     * method returns false for every item.
     */
    class CommentMenuListener implements PopupMenu.OnMenuItemClickListener {
        private CommentAdapter commentAdapter;
        private CommentInfo comment;

        public CommentMenuListener(CommentAdapter commentAdapter, CommentInfo comment) {
            this.commentAdapter = commentAdapter;
            this.comment = comment;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_comment_delete) {
                deleteComment(comment, commentAdapter);
            }
            return false;
        }
    }

    /**
     * Row views for one comment; bindComment writes only to message.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        public TextView nickName;
        public TextView message;

        public CommentViewHolder(View view) {
            super(view);

            nickName = (TextView) view.findViewById(R.id.tvAuthorNickName);
            message = (TextView) view.findViewById(R.id.tvTextMsg);
        }
    }


}
