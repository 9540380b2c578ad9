/*
 * Feeds an ExpandableListView from a list of header strings and a map from each header to its
 * child strings: every count and item is found by position in listDataHeader and then through the
 * map. Group rows inflate list_group and child rows inflate list_item, reusing convertView when
 * the list offers one, and each sets its one TextView to the item's string. Ids are plain
 * positions and are declared unstable.
 */
package com.sydedor.breakerpanel.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import com.sydedor.breakerpanel.R

/**
 * One header row per group name, and under it the names of that group's panels.
 */
class ExpandableListAdapter(
    private val context: Context,
    private val listDataHeader: List<String>,
    private val listDataChild: HashMap<String, List<String>>
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = listDataHeader.size

    /**
     * Every header must be a key in listDataChild; a header with no entry makes the !! throw a
     * NullPointerException, here and in getChild.
     */
    override fun getChildrenCount(groupPosition: Int): Int = listDataChild[listDataHeader[groupPosition]]!!.size

    override fun getGroup(groupPosition: Int): Any = listDataHeader[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        listDataChild[listDataHeader[groupPosition]]!![childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids restart at 0 in each group, so they are unique only within one group.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_group, parent, false)
        view.findViewById<TextView>(R.id.lblListHeader).text = getGroup(groupPosition) as String
        return view
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item, parent, false)
        view.findViewById<TextView>(R.id.lblListItem).text = getChild(groupPosition, childPosition) as String
        return view
    }
}
