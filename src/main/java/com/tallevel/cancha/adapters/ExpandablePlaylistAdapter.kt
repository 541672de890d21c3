package com.tallevel.cancha.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArraySet
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.Audio
import com.tallevel.cancha.objects.SeccionLite
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 *
 * Adaptador usado para mostrar el playlist de audios.
 *
 */
class ExpandablePlaylistAdapter(context: Context) : BaseExpandableListAdapter() {

    private val inflater: LayoutInflater
    private var secciones: Array<String?>
    private var mapAudios: Map<String?, List<Audio>>? = null
    private val colorBkg: Int
    private val colorWhite: Int
    private val icUp: Drawable?
    private val icDown: Drawable?
    private val icChecked: Drawable?
    private val icUnchecked: Drawable?
    private val icUnknown: Drawable?
    private var playlistListener: PlaylistListener? = null
    private var oclChild: OnClickListener? = null
    private var oclGroup: OnClickListener? = null
    private var oclGroupCheckbox: OnClickListener? = null
    private var occListener: OnCheckedChangeListener? = null

    init {
        inflater = LayoutInflater.from(context)
        secciones = arrayOfNulls(0)
        val res = context.resources
        colorBkg = ResourcesCompat.getColor(res, R.color.RED, null)
        colorWhite = ResourcesCompat.getColor(res, R.color.white, null)
        // Icons are built once and shared by every group row.
        icUp = VectorDrawableCompat.create(res, R.drawable.ic_chevron_up, null)
        icDown = VectorDrawableCompat.create(res, R.drawable.ic_chevron_down, null)
        icChecked = VectorDrawableCompat.create(res, R.drawable.ic_check_box_checked, null)
        icUnchecked = VectorDrawableCompat.create(res, R.drawable.ic_check_box_unchecked, null)
        icUnknown = VectorDrawableCompat.create(res, R.drawable.ic_check_box_indeterminated, null)
        setupListeners()
    }

    /**
     * Busca el siguiente elemento seleccionado en el playlist en [forward].
     *
     * @param forward Si se requiere buscar en siguiente elemento.
     * Si es false se buscará el elemento anterior.
     *
     * @return Índice del elemento si se encuentra, -1 en cualquier otro caso.
     */
    private fun findAdjacentChildIndex(forward: Boolean): Int {
        // Scans outward from the current child, one step at a time, until it finds a checked
        // audio. Returns -1 when it reaches either end of the group without one.
        var idxAudio = -1
        val pos = currentChildPos + if (forward) 1 else -1
        val lstAudios = mapAudios!![secciones[currentGroupPos]]!!
        val selectedAudios = mapChecks[secciones[currentGroupPos]]!!
        var idxAudioSeleccionado = pos
        while (idxAudioSeleccionado >= 0 && idxAudioSeleccionado < lstAudios.size) {
            if (selectedAudios.contains(lstAudios[idxAudioSeleccionado].id)) {
                idxAudio = idxAudioSeleccionado
                break
            }
            idxAudioSeleccionado += if (forward) 1 else -1
        }
        return idxAudio
    }

    /**
     * Busca el siguiente grupo con elementos seleccionados del playlist en [forward].
     *
     * @param forward Si se requiere buscar en siguiente elemento.
     * Si es false se buscará el elemento anterior.
     *
     * @return índice del grupo si se encuentra, o el grupo actual en cualquier otro caso.
     */
    private fun findAdjacentGroupIndex(forward: Boolean): Int {
        // Steps through the groups and wraps at both ends; with 3 groups, current 2 and forward,
        // the next group tried is 0. If no other group has a check, the loop stops back at
        // currentGroupPos.
        var idxGrupo = currentGroupPos
        do {
            idxGrupo += if (forward) 1 else -1
            if (idxGrupo >= secciones.size) idxGrupo = 0 else if (idxGrupo < 0) idxGrupo = secciones.size - 1
            val key = secciones[idxGrupo]
            if (mapGroupChecks.containsKey(key) && mapGroupChecks[key] != SELECTED_NONE) {
                break
            }
        } while (idxGrupo != currentGroupPos)
        return idxGrupo
    }

    /**
     * Obtiene el color de fondo para un elemento del playlist.
     *
     * @param groupPos Grupo donde se encuentra el elemento.
     * @param childPos Índice del elemento.
     *
     * @return `colorBkg` para los elementos marcados como actuales, o `colorWhite`
     * en cualquier otro caso.
     */
    private fun getBkgColor(groupPos: Int, childPos: Int): Int {
        return if (groupPos == currentGroupPos && childPos == currentChildPos) colorBkg else colorWhite
    }

    /**
     * Obtiene la banderita para un grupo del playlist.
     *
     * @param audios Audios dentro del grupo.
     * @param selectedIds Ids seleccionados en el grupo.
     *
     * @return `2` si todos los elementos están seleccionados, `0` si ninguno lo está,
     * o `1` si hay elementos en estados diferentes.
     */
    private fun getCheckedMark(audios: List<Audio>?, selectedIds: Set<Int>): Int {
        // Every audio is compared with the first one. Ids {1,2,3} with {1,3} checked gives
        // SELECTED_FEW, and a null or empty list gives SELECTED_NONE.
        var state = SELECTED_NONE // 0
        var firstState = false
        if (!Utilities.isNullorEmptyList(audios)) {
            firstState = selectedIds.contains(audios!![0].id)
            var firstAudioIsDifferent = false
            for (i in 1 until audios.size) {
                if (selectedIds.contains(audios[i].id) != firstState) {
                    firstAudioIsDifferent = true
                    break
                }
            }
            if (firstAudioIsDifferent) {
                state = SELECTED_FEW // 1
            } else if (firstState) {
                state = SELECTED_ALL // 2
            }
        }
        return state
    }

    /**
     * Navega el playlist en la dirección seleccionada.
     *
     * @param forward `true` para movernos al siguiente audio,
     * o `false` para movernos al audio anterior.
     */
    private fun navigate(forward: Boolean) {
        val nextChild = findAdjacentChildIndex(forward)
        if (nextChild >= 0) {
            currentChildPos = nextChild
        } else {
            // No checked audio is left in this direction, so move to the adjacent group with
            // checks. That group may be the current one again after a full wrap.
            val idxNewGroup = findAdjacentGroupIndex(forward)
            if (idxNewGroup != currentGroupPos) currentGroupPos = idxNewGroup
            val prevChild = currentChildPos
            // Start one place outside the group, at -1 or at size, so the scan below begins at
            // child 0 or at the last child.
            currentChildPos = if (forward) -1 else mapAudios!![secciones[currentGroupPos]]!!.size
            currentChildPos = findAdjacentChildIndex(forward)
            // The position is -1 only if no audio is checked anywhere, and then the position is
            // left unchanged.
            if (currentChildPos < 0) {
                currentChildPos = prevChild
                Log.w(TAG, (if (forward) "nextAudio()" else "prevAudio()") + " couldnt find audio selected")
                return
            }
        }
        updatePosition(currentGroupPos, currentChildPos)
        notifyDataSetChanged()
    }

    private fun selectChildsInGroup(groupPos: Int, select: Boolean) {
        val lstChilds = mapAudios!![secciones[groupPos]]
        val checklist = mapChecks[secciones[groupPos]]
        for (audio in lstChilds!!) {
            if (select) checklist!!.add(audio.id) else checklist!!.remove(audio.id)
        }
        // Sets the group mark directly, without recomputing it, because every child was just set
        // to the same state.
        mapGroupChecks[secciones[groupPos]!!] = if (select) SELECTED_ALL else SELECTED_NONE
    }

    /**
     * Configura todos los clicklisteners de los elementos del playlist.
     */
    private fun setupListeners() {
        oclChild = OnClickListener { v: View ->
            val info = (v.tag as String).split(SPLIT.toRegex()).toTypedArray()
            currentGroupPos = Utilities.coarseInt(info[0], 0)
            currentChildPos = Utilities.coarseInt(info[1], 0)
            val cb = (v.parent as ViewGroup).findViewById<CheckBox>(R.id.cb_playlist_child)
            // Setting the box here also fires occListener, which adds the same id; a second add to
            // the set has no effect.
            cb.isChecked = true
            (v.parent as View).setBackgroundColor(getBkgColor(currentGroupPos, currentChildPos))
            val key = secciones[currentGroupPos]
            val checklist = mapChecks[key]!!
            val audio = mapAudios!![key]!![currentChildPos]
            checklist.add(audio.id)
            mapGroupChecks[key!!] = getCheckedMark(mapAudios!![key]!!, mapChecks[key]!!)
            notifyDataSetChanged()
            // Clicking a row makes it current, checks it and notifies the listener.
            playlistListener?.onItemSelected(mapAudios!![key]!![currentChildPos], currentGroupPos, currentChildPos)
        }
        oclGroup = OnClickListener { v: View ->
            if (playlistListener != null) playlistListener!!.onGroupSelected(v.tag as Int)
        }
        oclGroupCheckbox = OnClickListener { v: View ->
            val pos = v.tag as Int
            // SELECTED_FEW or SELECTED_NONE selects the whole group; only SELECTED_ALL clears it.
            val selected = mapGroupChecks.containsKey(secciones[pos]) &&
                    mapGroupChecks[secciones[pos]] == SELECTED_ALL
            selectChildsInGroup(pos, !selected)
            notifyDataSetChanged()
        }
        occListener = OnCheckedChangeListener { v: CompoundButton, isChecked: Boolean ->
            val pos = (v.tag as String).split(SPLIT.toRegex()).toTypedArray()
            val idxGrupo = Utilities.coarseInt(pos[0], 0)
            val idxHijo = Utilities.coarseInt(pos[1], 0)
            val checklist = mapChecks[secciones[idxGrupo]]
            val audio = mapAudios!![secciones[idxGrupo]]!![idxHijo]
            if (isChecked) {
                checklist!!.add(audio.id)
            } else checklist!!.remove(audio.id)
            mapGroupChecks[secciones[idxGrupo]!!] = getCheckedMark(mapAudios!![secciones[idxGrupo]]!!, mapChecks[secciones[idxGrupo]]!!)
            notifyDataSetChanged()
        }
    }

    /**
     * Actualiza la posición del playlist.
     *
     * @param newGroupPos Índice del grupo.
     * @param newChildPos Índice interno del grupo.
     */
    private fun updatePosition(newGroupPos: Int, newChildPos: Int) {
        currentGroupPos = newGroupPos
        currentChildPos = newChildPos
        playlistListener?.onItemSelected(mapAudios!![secciones[currentGroupPos]]!![currentChildPos],
                currentGroupPos, currentChildPos)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        val lstChilds = if (mapAudios != null) mapAudios!![secciones[groupPosition]] else null
        return if (lstChilds != null) lstChilds[childPosition] else null
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition.toLong()
    }

    /**
     * Obtiene la vista para un elemento interno del playlist.
     *
     * @param groupPosition Índice del grupo.
     * @param childPosition Índice interno del grupo.
     * @param convertView [View] de tipo [ViewGroup],
     * inflada por el adaptador y luego reciclada.
     * @param parent [ViewGroup] padre de la vista.
     *
     * @return [View] creada con los datos proporcionados.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup): View {
        val key = secciones[groupPosition]
        val audio = mapAudios!![key]!![childPosition]
        var v: View? = convertView
        if (null == v) {
            v = inflater.inflate(R.layout.item_playlist_child, parent, false)
        }
        v!!.setBackgroundColor(getBkgColor(groupPosition, childPosition))
        val lay = v.findViewById<ViewGroup>(R.id.container_child)
        val txt = v.findViewById<TextView>(R.id.txt_playlist_child_title)
        val cb = v.findViewById<CheckBox>(R.id.cb_playlist_child)
        // Row tags are "group-child", e.g. "2-5". Click handlers split them on SPLIT, and a part
        // that fails to parse becomes 0.
        lay.tag = "$groupPosition-$childPosition"
        lay.setOnClickListener(oclChild)
        cb.tag = "$groupPosition-$childPosition"
        // Detach the listener before setting the state of a recycled checkbox. Otherwise
        // occListener would fire for the old row's tag and add or remove the wrong id.
        cb.setOnCheckedChangeListener(null)
        val ids = mapChecks[secciones[groupPosition]]!!
        cb.isChecked = ids.contains(audio.id)
        cb.setOnCheckedChangeListener(occListener)
        // tipo 8 is set in swapData for opinion sections, so those titles read as categoria + " /
        // " + titulo.
        val title = if (audio.tipo == 8) audio.categoria + SLASH + audio.titulo else audio.titulo
        txt.text = Utilities.fromHtml(title)
        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        var count = 0
        if (mapAudios != null) {
            val lstChilds = mapAudios!![secciones[groupPosition]]
            if (lstChilds != null) count = lstChilds.size
        }
        return count
    }

    override fun getGroup(groupPosition: Int): Any? {
        return secciones[groupPosition]
    }

    /**
     * Obtiene cantidad de elementos de un grupo.
     *
     * @return Número de elementos del grupo o 0 si no hay ninguno.
     */
    fun getGroupChildCount(groupPos: Int): Int {
        val lst = if (mapAudios != null) mapAudios!![secciones[groupPos]] else null
        return lst?.size ?: 0
    }

    override fun getGroupCount(): Int {
        return secciones.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * Obtiene la vista para un grupo del playlist.
     *
     * @param groupPosition Índice del grupo.
     * @param isExpanded `true` si el grupo está expandido, o `false` en cualquier otro caso.
     * @param convertView [View] de tipo [ViewGroup], inflada por
     * el adaptador y luego reciclada.
     * @param parent [ViewGroup] padre de la vista.
     *
     * @return [View] creada con los datos proporcionados.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val titulo = secciones[groupPosition]
        // A group missing from mapGroupChecks is drawn as unchecked.
        val selectionState = if (mapGroupChecks.containsKey(titulo)) mapGroupChecks[titulo]!! else SELECTED_NONE
        var v: View? = convertView
        if (null == v) {
            v = inflater.inflate(R.layout.item_playlist_group, parent, false)
        }
        v!!.tag = groupPosition
        v!!.setOnClickListener(oclGroup)
        (v!!.findViewById<View>(R.id.txt_playlist_group_title) as TextView).text = titulo
        (v!!.findViewById<View>(R.id.img_playlist_group_expanded) as ImageView).setImageDrawable(if (isExpanded) icUp else icDown)
        val icon: Drawable? = when (selectionState) {
            SELECTED_NONE -> icUnchecked
            SELECTED_ALL -> icChecked
            else -> icUnknown
        }
        val cb = v!!.findViewById<ImageView>(R.id.cb_playlist_group)
        cb.setImageDrawable(icon)
        cb.tag = groupPosition
        cb.setOnClickListener(oclGroupCheckbox)
        return v!!
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    fun nextAudio() {
        navigate(true)
    }

    fun prevAudio() {
        navigate(false)
    }

    /**
     * Definición del object [PlaylistListener],
     * usado como listener para el adaptador.
     */
    interface PlaylistListener {
        fun onItemSelected(audio: Audio?, groupPos: Int, childPos: Int)
        fun onGroupSelected(groupPos: Int)
    }

    fun setPlaylistListener(listener: PlaylistListener?) {
        playlistListener = listener
    }

    /**
     * Asigna un playlist con todos los grupos y sus respectivos
     * elementos internos.
     *
     * @param lstSeccionesLite Lista de grupos.
     * @param mapChilds Lista de playlist internos, donde la llave de cada elemento
     * debe existir en la lista de grupos.
     * @param idPortada Id del grupo que se selecciona completo y se marca como actual.
     */
    fun swapData(lstSeccionesLite: List<SeccionLite>, mapChilds: Map<String?, List<Audio>>, idPortada: Int) {
        try {
            mapAudios = mapChilds
            secciones = arrayOfNulls(lstSeccionesLite.size)
            val prevGrupo = currentGroupPos
            for (idxGrupo in lstSeccionesLite.indices) {
                val grupo = lstSeccionesLite[idxGrupo]
                val categoria = grupo.name
                secciones[idxGrupo] = categoria
                // Existing check sets are kept, so checks made before a data swap survive it.
                if (!mapChecks.containsKey(categoria)) mapChecks[categoria!!] = ArraySet()
                // The idPortada group is fully checked and becomes current. The child position is
                // reset to 0 only when the current group changes.
                if (grupo.id == idPortada) {
                    currentGroupPos = idxGrupo
                    mapGroupChecks[categoria!!] = SELECTED_ALL
                    val lstHijos = mapChilds[categoria]!!
                    val checklist = mapChecks[categoria]!!
                    for (audio in lstHijos) checklist.add(audio.id)
                    if (currentGroupPos != prevGrupo) currentChildPos = 0
                }
                if (Utils.isBusquedaOpinion(grupo.id.toString())) {
                    mapChilds[categoria]!!.forEach { x: Audio -> x.tipo = 8 }
                }
            }
            if (currentGroupPos >= secciones.size) currentGroupPos = 0
            // Keeps the previous child position only if it still falls inside the current group;
            // otherwise it becomes 0.
            currentChildPos = if (currentChildPos >= 0 &&
                currentChildPos < mapAudios!![secciones[currentGroupPos]]!!.size
            )
                currentChildPos
            else 0
            notifyDataSetChanged()
            // Also reports the current audio to playlistListener, so each swap notifies it.
            updatePosition(currentGroupPos, currentChildPos)
        } catch (error: ArrayIndexOutOfBoundsException) {
            Log.e(TAG, "swapData() ArrayIndexOutOfBoundsException: " + error.message)
        }
    }

    companion object {
        private const val TAG = "EPLA"
        private const val SPLIT = "-"
        private const val SELECTED_NONE = 0
        private const val SELECTED_FEW = 1
        private const val SELECTED_ALL = 2
        /**
         * These positions and the two check maps live in the companion object, so every adapter
         * instance shares them and they outlive any single adapter. Checks are keyed by section
         * name, not index, so they survive a reorder in swapData.
         */
        private var currentGroupPos = 0
        private var currentChildPos = 0
        /**
         * Section name to the ids of checked audios in that section. Entries are created in
         * swapData and never removed there, so earlier checks carry over to new data.
         */
        private val mapChecks: MutableMap<String, MutableSet<Int>> = HashMap()
        /**
         * Section name to SELECTED_NONE, SELECTED_FEW or SELECTED_ALL. A section with no entry is
         * treated as SELECTED_NONE.
         */
        private val mapGroupChecks: MutableMap<String, Int> = HashMap()
        private const val SLASH = " / "
    }
}
