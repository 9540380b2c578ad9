package com.sydedor.breakerpanel.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.sydedor.breakerpanel.R
import com.sydedor.breakerpanel.util.Card

/**
 * Adapter that keeps its own list of cards and binds each card's top line
 * to a row inflated from the card layout.
 */
class CardArrayAdapter(context: Context, textViewResourceId: Int) :
    ArrayAdapter<Card>(context, textViewResourceId) {
    /**
     * getCount and getItem read this list instead of the superclass storage, so only cards passed
     * through add are shown.
     */
    private val cardList: MutableList<Card> = ArrayList()

    override fun add(card: Card?) {
        // A null card throws here, before either list is touched.
        cardList.add(card!!)
        super.add(card)
    }

    // top line of the card
    class CardViewHolder {
        var line1: TextView? = null
    }

    override fun getCount(): Int {
        return cardList.size
    }

    override fun getItem(index: Int): Card? {
        return cardList[index]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val viewHolder: CardViewHolder
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The row is not attached here because the list view attaches the returned row itself.
            view = inflater.inflate(R.layout.list_item_card, parent, false)
            viewHolder = CardViewHolder()
            viewHolder.line1 = view!!.findViewById<TextView>(R.id.results)
            // The holder rides on the row so a recycled row skips the view lookup; the cast below
            // assumes every row came from this branch.
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as CardViewHolder
        }

        //inflate the card with the data
        val card = getItem(position)!!

        viewHolder.line1!!.text = card.line1

        return view
    }
}
