/*
 * Shows the friend list held in the static Data.friendsList and lets the user agree to, reject or
 * delete an entry, each sent as one XML request over XmlTcp. The XmlTcp listeners never touch
 * views: they post numbered messages to the handler, which changes Data.friendsList on the main
 * thread and redraws through invalidateConversation. Between onResume and onStop, each successful
 * list fetch schedules the next one 5 seconds later. The account of the row last tapped is kept in
 * strFriend, and the handler's success cases look that account up to change or remove its entry.
 */
package com.tellazo.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Config;
import com.tellazo.Data;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FriendsManager extends Activity implements View.OnClickListener
{
    private String                   TAG              = "FriendsManager";

    private View                     vBack, vAdd;
    private ListView                 mListView;
    private FriendsAdapter           friendsAdapter;

    /**
     * Account of the row whose agree, reject or delete control was tapped last; the request
     * builders send it, and the matching _OK handler case searches Data.friendsList for it when
     * the reply arrives.
     */
    private String                   strFriend;

    /**
     * Message codes posted by the network callbacks and switched on in handleMessage; the values
     * only need to differ from each other.
     */
    private final static int         MSG_CONNECT_SUCCESS  = 1;
    private final static int         MSG_CONNECT_FAIL     = 2;
    private final static int         MSG_DISCONNECT       = 3;
    private final static int         MSG_AGREE_OK         = 4;
    private final static int         MSG_AGREE_ERROR      = 5;
    private final static int         MSG_REJECT_OK        = 6;
    private final static int         MSG_REJECT_ERROR     = 7;
    private final static int         MSG_DELETE_OK        = 8;
    private final static int         MSG_DELETE_ERROR     = 9;
    private final static int         MSG_REFRESH     = 10;
    /**
     * Set in onResume and cleared in onStop; MSG_CONNECT_SUCCESS checks it before scheduling the
     * next refresh. A REFRESH already queued at onStop still runs once, and its success then sees
     * false and ends the cycle.
     */
    private static boolean           isActive         = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_manager);
        Log.i(TAG, "=====onCreate");
        initUI();
        setListener();
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, "=====onResume");
        isActive = true;
        invalidateConversation();
        // Starts the poll cycle. REFRESH fetches the list, a good reply posts CONNECT_SUCCESS, and
        // that schedules the next REFRESH 5000 ms later while isActive holds. A REFRESH still
        // queued from before the screen was left is dropped, so only one cycle runs.
        handler.removeMessages(MSG_REFRESH);
        handler.sendMessage(handler.obtainMessage(MSG_REFRESH));
        super.onResume();
    }

    @Override
    public void onStop()
    {
        Log.i(TAG, "=====onStop");
        isActive = false;
        super.onStop();
    }

    private void initUI()
    {
        vBack = findViewById(R.id.friends_manager_back);
        vAdd = findViewById(R.id.friends_manager_add);
        mListView = (ListView) findViewById(R.id.friends_manager_listview);
    }

    private void setListener()
    {
        vBack.setOnClickListener(this);
        vAdd.setOnClickListener(this);
    }

    /**
     * Builds the adapter on the first call and redraws it on later ones, so the list keeps its
     * scroll position. While Data.friendsList is null nothing is redrawn, because getCount and
     * getView read the list without a null check.
     */
    private void invalidateConversation()
    {
        // An empty list still gets an adapter, so the ListView shows no rows instead of keeping
        // old ones.
        if (Data.friendsList != null && Data.friendsList.size() >= 0)
        {
            if (friendsAdapter == null)
            {
                friendsAdapter = new FriendsAdapter(this);
                mListView.setAdapter(friendsAdapter);
            }
            if (friendsAdapter != null)
            {
                friendsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads Data.friendsList directly on every call instead of holding a copy, so handler changes
     * show after notifyDataSetChanged, and a position is an index into that list as it stands at
     * the moment of the call.
     */
    public class FriendsAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private Context        context;

        public FriendsAdapter(Context context)
        {
            this.context = context;
            if (context != null)
            {
                inflater = LayoutInflater.from(context);
            }
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Sorts the shared list in place on every row bind: equal statuses tie, "1" goes
            // before "0", and other pairs use string order. For example ["0","1","-1"] becomes
            // ["-1","1","0"], since the leading '-' sorts below both digits.
            Collections.sort(Data.friendsList, new Comparator<FRIENDS>()
            {
                public int compare(FRIENDS o1, FRIENDS o2)
                {
                    String a = o1.getStatus();
                    String b = o2.getStatus();
                    return a.equals(b) ? 0 : a.equals("1") && b.equals("0") ? -1 : (a.equals("0") && b
                        .equals("1") ? 1 : a.compareTo(b));
                }
            });
            ViewHolder holder;
            // A row is inflated and its child views cached in a ViewHolder tag only when the
            // ListView has no row to recycle.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.friends_list_item, null);
                holder = new ViewHolder();
                holder.vUnAdd = convertView.findViewById(R.id.unnormal);
                holder.vMyAdd = convertView.findViewById(R.id.myRequest);
                holder.vDelete = convertView.findViewById(R.id.friends_delete);

                holder.imgDelete = (ImageView) convertView.findViewById(R.id.img_delete);
                holder.mTxvFriends = (TextView) convertView.findViewById(R.id.friends_name);
                holder.mTxvReject = (TextView) convertView.findViewById(R.id.friends_reject);
                holder.mTxvAgree = (TextView) convertView.findViewById(R.id.friends_agree);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Exactly one container is shown: status "1" shows the delete control, otherwise
            // initiative "0" shows myRequest and any other initiative shows unnormal. Visibility
            // is set on every bind, so a recycled row never keeps the previous row's mode.
            if (Data.friendsList.get(position).getStatus().equals("1"))
            {
                holder.vDelete.setVisibility(View.VISIBLE);
                holder.vUnAdd.setVisibility(View.GONE);
                holder.vMyAdd.setVisibility(View.GONE);
            } else if (Data.friendsList.get(position).getInitiative().equals("0"))
            {
                holder.vDelete.setVisibility(View.GONE);
                holder.vUnAdd.setVisibility(View.GONE);
                holder.vMyAdd.setVisibility(View.VISIBLE);
            } else
            {
                holder.vDelete.setVisibility(View.GONE);
                holder.vUnAdd.setVisibility(View.VISIBLE);
                holder.vMyAdd.setVisibility(View.GONE);
            }

            holder.mTxvFriends.setText(Data.friendsList.get(position).getAccount() + "("
                + Data.friendsList.get(position).getPhone() + ")");
            // Listeners are replaced on every bind. Each reads Data.friendsList.get(position) only
            // when tapped, so it acts on whatever entry sits at that index after the latest sort,
            // stores its account in strFriend and starts the request.
            holder.mTxvAgree.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    strFriend = Data.friendsList.get(position).getAccount();
                    startAgree();
                }
            });

            holder.mTxvReject.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    strFriend = Data.friendsList.get(position).getAccount();
                    startReject();
                }
            });
            holder.imgDelete.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    strFriend = Data.friendsList.get(position).getAccount();
                    startDelete();
                }
            });
            return convertView;
        }

        @Override
        public int getCount()
        {
            // No null check here: the adapter is attached only after invalidateConversation has
            // seen a non-null list.
            return Data.friendsList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return Data.friendsList.get(position);
        }

        class ViewHolder
        {
            private TextView  mTxvFriends, mTxvAgree, mTxvReject;
            private View      vMyAdd, vUnAdd, vDelete;

            private ImageView imgDelete;
        }
    }

    // 刷新好友列表
    void startUpdate()
    {
        // A good reply to this request posts MSG_CONNECT_SUCCESS, which schedules the next call
        // through MSG_REFRESH.
        String strRequest = XmlData.getIPCListStr(Data.user);
        XmlTcp xmlTcp = new XmlTcp(strRequest);
        xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListenerRefresh);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.friends_manager_back:
            finish();
            break;
        case R.id.friends_manager_add:
            // setCancelable(false) stops the back key from dismissing the add-friend dialog.
            DialogAddFriends dialogAddFriends = new DialogAddFriends(this, R.style.dialog);
            dialogAddFriends.setCancelable(false);
            dialogAddFriends.show();
            break;
        default:
            break;
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so every case runs there and may
     * touch views and Data.friendsList; the parse thread and XmlTcp callbacks reach this code only
     * by posting messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler            handler = new Handler()
                                       {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_CONNECT_SUCCESS:
                // A null list leaves the previous one in place; the view is still redrawn and the
                // next poll still scheduled.
                if (msg.obj != null)
                {
                    Data.friendsList = (ArrayList<FRIENDS>) msg.obj;
                }
                invalidateConversation();
                // Only success reschedules, and a failed or refused fetch posts nothing, so
                // polling then stops until the next onResume.
                if (isActive) {
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH), 5000);
                }
                break;
            case MSG_CONNECT_FAIL:
                Toast.makeText(FriendsManager.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                break;
            case MSG_DISCONNECT:
                Toast.makeText(FriendsManager.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                break;
            case MSG_REFRESH:
                startUpdate();
                break;
            case MSG_AGREE_OK:
                // The first entry with the tapped account gets status "1", which puts its row in
                // delete mode at once, without waiting for a refresh.
                for (int i = 0; i < Data.friendsList.size(); i++)
                {
                    if (Data.friendsList.get(i).getAccount().equals(strFriend))
                    {
                        Data.friendsList.get(i).setStatus("1");
                        break;
                    }

                }
                invalidateConversation();
                break;
            case MSG_AGREE_ERROR:
                Toast.makeText(FriendsManager.this, "同意失败", Toast.LENGTH_SHORT).show();
                break;
            case MSG_REJECT_OK:
                for (int i = 0; i < Data.friendsList.size(); i++)
                {
                    if (Data.friendsList.get(i).getAccount().equals(strFriend))
                    {
                        // The entry stays locally with status "-1" until the next refresh, whose
                        // reply filter leaves out "-1" entries.
                        Data.friendsList.get(i).setStatus("-1");
                        break;
                    }

                }
                invalidateConversation();
                break;
            case MSG_REJECT_ERROR:
                Toast.makeText(FriendsManager.this, "拒绝失败", Toast.LENGTH_SHORT).show();
                break;
            case MSG_DELETE_OK:
                for (int i = 0; i < Data.friendsList.size(); i++)
                {
                    if (Data.friendsList.get(i).getAccount().equals(strFriend))
                    {
                        // Only the first match is removed; the break also keeps the loop from
                        // skipping the element that shifts into index i.
                        Data.friendsList.remove(i);
                        break;
                    }

                }
                invalidateConversation();
                break;
            case MSG_DELETE_ERROR:
                Toast.makeText(FriendsManager.this, "删除失败", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Handles the periodic fetch; unlike the agree, reject and delete listeners, a failed connect
     * here is only closed and shows no toast.
     */
    XmlTcp.OnTcpListener       mOnReceiveListenerRefresh = new XmlTcp.OnTcpListener()
                                                         {

        @Override
        public void onConnectSuccess(XmlTcp tcp)
        {

        }

        @Override
        public void onReceiveData(XmlTcp tcp, final String data)
        {
            Log.i(TAG, "onReceiveData===" + data);
            // Parsing and filtering the list happen on a separate thread, and the handler stores
            // it. The connection is closed below without waiting for it. data is final so the
            // thread can capture it.
            new Thread()
            {
                public void run()
                {
                    XmlData parser = new XmlData(data);
                    if (parser.getResult() != null)
                    {
                        // No result, or a result containing NO anywhere, posts nothing, so the
                        // shown list stays as it is.
                        if (!parser.getResult().contains("NO"))
                        {
                            if (parser.getFriends() != null)
                            {
                                // Removes "-1" entries, stepping i back after each removal so the
                                // entry that slides into slot i is tested too: ["1","-1","-1","0"]
                                // removes at i=1, tests 1 again, removes again and leaves
                                // ["1","0"].
                                for (int i = 0; i < parser.getFriends().size(); i++) {
                                    if (parser.getFriends().get(i).getStatus().equals("-1")) {
                                        parser.getFriends().remove(i);
                                        i--;
                                    }
                                }
                            }
                            // The list travels as msg.obj and becomes Data.friendsList in the
                            // handler; a null list is ignored there.
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS, parser.getFriends()));
                        }
                        
                    }
                    
                };
            }.start();

            tcp.disConnect();

        }

        @Override
        public void onConnectFail(XmlTcp tcp)
        {
            tcp.disConnect();
        }

        @Override
        public void onDisConnect(XmlTcp tcp)
        {

        }
    };

    /**
     * Agree and reject send the same request type with "1" or "-1" as the last argument, the same
     * values the handler then writes into the entry's status.
     */
    private void startAgree()
    {
        String strFirm = XmlData.getFriendsFirmStr(Config.userid, strFriend, "1");
        XmlTcp xmlTcp = new XmlTcp(strFirm);
        xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListenerAgree);
    }

    private void startReject()
    {
        String strFirm = XmlData.getFriendsFirmStr(Config.userid, strFriend, "-1");
        XmlTcp xmlTcp = new XmlTcp(strFirm);
        xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListenerReject);
    }

    private void startDelete()
    {

        String strDelete = XmlData.getFriendsDeleteStr(Config.userid, strFriend);
        XmlTcp xmlTcp = new XmlTcp(strDelete);
        xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListenerDelete);
    }

    /**
     * Only a result exactly equal to OK counts as success; a null reply or any other result posts
     * the error code, and the connection is closed after posting. The reject and delete listeners
     * below follow the same shape with their own codes.
     */
    XmlTcp.OnTcpListener mOnReceiveListenerAgree = new XmlTcp.OnTcpListener()
                                          {
        public void onConnectSuccess(XmlTcp tcp)
        {
        }

        public void onReceiveData(XmlTcp tcp, String data)
        {
            if (data != null)
            {
                XmlData parser = new XmlData(data);
                if (parser != null && parser.getResult() != null && parser.getResult().equals("OK"))
                {
                    handler.sendMessage(handler.obtainMessage(MSG_AGREE_OK));
                } else
                {
                    handler.sendMessage(handler.obtainMessage(MSG_AGREE_ERROR));
                }
            } else
            {
                handler.sendMessage(handler.obtainMessage(MSG_AGREE_ERROR));
            }
            tcp.disConnect();
        }

        public void onConnectFail(XmlTcp tcp)
        {
            tcp.disConnect();
            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
        }

        public void onDisConnect(XmlTcp tcp)
        {
            handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
        }
    };

    XmlTcp.OnTcpListener mOnReceiveListenerReject = new XmlTcp.OnTcpListener()
                                           {
        public void onConnectSuccess(XmlTcp tcp)
        {

        }

        public void onReceiveData(XmlTcp tcp, String data)
        {
            if (data != null)
            {
                XmlData parser = new XmlData(data);
                if (parser != null && parser.getResult() != null && parser.getResult().equals("OK"))
                {
                    handler.sendMessage(handler.obtainMessage(MSG_REJECT_OK));
                } else
                {
                    handler.sendMessage(handler.obtainMessage(MSG_REJECT_ERROR));
                }
            } else
            {
                handler.sendMessage(handler.obtainMessage(MSG_REJECT_ERROR));
            }
            tcp.disConnect();
        }

        public void onConnectFail(XmlTcp tcp)
        {
            tcp.disConnect();
            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
        }

        public void onDisConnect(XmlTcp tcp)
        {
            handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
        }
    };
    XmlTcp.OnTcpListener mOnReceiveListenerDelete = new XmlTcp.OnTcpListener()
                                           {
        public void onConnectSuccess(XmlTcp tcp)
        {

        }

        public void onReceiveData(XmlTcp tcp, String data)
        {
            if (data != null)
            {
                XmlData parser = new XmlData(data);
                if (parser != null && parser.getResult() != null && parser.getResult().equals("OK"))
                {
                    handler.sendMessage(handler.obtainMessage(MSG_DELETE_OK));
                } else
                {
                    handler.sendMessage(handler.obtainMessage(MSG_DELETE_ERROR));
                }
            } else
            {
                handler.sendMessage(handler.obtainMessage(MSG_DELETE_ERROR));
            }
            tcp.disConnect();
        }

        public void onConnectFail(XmlTcp tcp)
        {
            tcp.disConnect();
            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
        }

        public void onDisConnect(XmlTcp tcp)
        {
            handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
        }
    };
}
