package com.elnodor.craft.beautifulchess;

import android.graphics.Point;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import unnamed.ChessBoard;

/**
 * Tree of moves from a starting position. current is the position of the played line and aux is
 * the position being browsed; both always point into the tree. A node's first child is the main
 * line and any later children are variations.
 */
public class MoveTree implements Serializable {

    /**
     * Cached once. readMoves maps a stored byte back to a Piece by ordinal, so the Piece constant
     * order must not change.
     */
    private static final Piece[] pieces = Piece.values();

    public static class MoveNode implements Serializable {
        /**
         * parent must be non-null. The new node appends itself as the parent's last child, so it
         * only becomes the main line if the parent had no children.
         */
        MoveNode(MoveNode parent, String move, String move_short, String fen, Piece capturedPiece) {
            this.parent = parent;
            parent.children.add(this);
            this.move = move;
            this.move_short = move_short;
            this.fen = fen;
            this.capturedPiece = capturedPiece;
        }

        MoveNode(String fen) {
            this.parent = null;
            this.move_short = null;
            this.move = null;
            this.fen = fen;
            this.capturedPiece = Piece.NONE;
        }

        List<MoveNode> children = new ArrayList<>(1);
        public String move;
        String move_short;
        public String fen;
        public Piece capturedPiece;
        MoveNode parent;

        /**
         * Writes only the things we need.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            // String.valueOf turns a null field into the text "null", so a real string "null"
            // reads back as null. writeUTF throws for text over 65535 encoded bytes.
            out.writeUTF(String.valueOf(move));
            out.writeUTF(String.valueOf(move_short));
            out.writeUTF(String.valueOf(fen));
            out.writeUnshared(capturedPiece);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Null strings were written as "null"
            String nullValue = String.valueOf((String)null);
            move = in.readUTF();
            if (nullValue.equals(move)) move = null;
            move_short = in.readUTF();
            if (nullValue.equals(move_short)) move_short = null;
            fen = in.readUTF();
            if (nullValue.equals(fen)) fen = null;
            capturedPiece = (Piece) in.readUnshared();
            // Children and parent are not stored per node; the enclosing tree's readObject relinks
            // them.
            children = new ArrayList<>(1);
        }
    }

    /**
     * A node paired with its parent's index in the list from collectNodes, or -1 for the root.
     */
    static class NodeRef {
        NodeRef(MoveNode aNode, int aIndex) {
            node = aNode;
            parentIndex = aIndex;
        }

        final MoveNode node;
        final int parentIndex;
    }

    private static final transient String unusedMarker = "zzz";
    private MoveNode root;
    private MoveNode current;
    private MoveNode aux;
    private transient MoveNode savedNode;
    private transient StringBuilder pgnBuilder;
    private transient int moveCount;
    private transient Point movePosition;
    // Reused storage for the captured pieces
    private transient LinkedList<Piece> capturedPiecesPrimary;
    private transient LinkedList<Piece> capturedPiecesSecondary;

    /**
     * Transient fields are not restored by deserialization, so every read path must call this.
     */
    private void initTransient() {
        movePosition = new Point();
        pgnBuilder = new StringBuilder();
        capturedPiecesPrimary = new LinkedList<>();
        capturedPiecesSecondary = new LinkedList<>();
    }

    /**
     * Writes only the things we need.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Parents always come before their children in this list, which readObject relies on when
        // it looks up allNodes[parentIndex].
        ArrayList<NodeRef> allNodes = collectNodes(root);
        int count = allNodes.size();
        out.writeInt(count);
        for(NodeRef ref : allNodes) {
            // Write index of parent node
            out.writeInt(ref.parentIndex);
            // Write the contents of this node
            out.writeUnshared(ref.node);
        }
        // Find indexes of important nodes
        int browseIndex = -1, currentIndex = -1;
        for(int i = 0;i < count;++i) {
            MoveNode n = allNodes.get(i).node;
            // Check if we found browse/current nodes
            if(n == aux) {
                // An index stays -1 if that node is not found in the tree, and readObject then
                // leaves the field unchanged.
                browseIndex = i;
                if(currentIndex != -1)
                    break; // No more searching needed
            }
            if(n == current) {
                currentIndex = i;
                if(browseIndex != -1)
                    break;  // No more searching needed
            }
        }
        // Write important nodes
        out.writeInt(browseIndex);
        out.writeInt(currentIndex);
    }

    private ArrayList<NodeRef> collectNodes(MoveNode tree) {
        ArrayList<NodeRef> nodes = new ArrayList<>(1);
        nodes.add(new NodeRef(tree, -1));
        int index = 0;
        // Children are inserted right after the node being expanded, giving depth-first order with
        // siblings kept in order. Inserts only go after index, so the stored parent indexes never
        // shift. Example: root{A{A1},B} yields root(-1), A(0), A1(1), B(0).
        do {
            int childIndex = 1;  // first child after this
            for(MoveNode child : nodes.get(index).node.children) {
                nodes.add(childIndex + index, new NodeRef(child, index));
                ++childIndex;
            }
            ++index;
        } while(index < nodes.size());

        return nodes;
    }

    /**
     * Encoding of MoveTree.
     * @return local representation as byte[]
     */
    public byte[] toBytes() {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(1000);
        ObjectOutputStream objectOutput = null;
        try {
            objectOutput = new ObjectOutputStream(byteOutput);
            // The tree's own writeObject is called directly rather than through writeObject(this),
            // so the bytes are not a standard serialized MoveTree. Only fromBytes can read them.
            writeObject(objectOutput);
        }
        catch(Exception ex) { /* ignore */ }
        finally {
            try {
                if(objectOutput != null) {
                    objectOutput.flush();
                    objectOutput.close();
                }
                else
                    byteOutput.close();
            }
            catch(IOException ex) { /* ignore */ }
        }
        return byteOutput.toByteArray();
    }

    /**
     * Reads only the things we need.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int count = in.readInt();
        MoveNode [] allNodes = new MoveNode[count];
        int index = 0;
        for(int i = 0;i < count;++i) {
            int parentIndex = in.readInt();
            MoveNode newNode = (MoveNode) in.readUnshared();
            if(parentIndex < 0) {
                root = newNode;
            }
            else {
                // Children are appended in stream order, so each node's first child stays the main
                // line.
                newNode.parent = allNodes[parentIndex];
                allNodes[parentIndex].children.add(newNode);
            }
            allNodes[index++] = newNode;
        }
        // Read important nodes
        index = in.readInt();
        if(index >= 0)
            aux = allNodes[index];
        index = in.readInt();
        if(index >= 0)
            current = allNodes[index];
        // Restore transient class fields
        initTransient();
    }

    private void readObjectNoData() throws ObjectStreamException {
        initTransient();
        resetTo(null);
    }

    /**
     * Creation of MoveTree from a local representation as byte[].
     * @return Decoded MoveTree.
     */
    public static MoveTree fromBytes(byte [] bytes) {
        // Any failure while reading leaves an empty tree whose root FEN is null.
        MoveTree results = new MoveTree();
        if(bytes != null) {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
            BufferedInputStream buffered = new BufferedInputStream(byteInput);
            ObjectInputStream objectInput = null;
            try {
                objectInput = new ObjectInputStream(buffered);
                results.readObject(objectInput);
            }
            catch(Exception ex) { results.resetTo(null); }
            finally {
                try {
                    if(objectInput != null) {
                        objectInput.close();
                    }
                    else
                        buffered.close();
                }
                catch(IOException ex) { /* ignore */ }
            }
        }
        return results;
    }

    /**
     * Starts as a lone root with a null FEN.
     */
    public MoveTree() {
        // Initialize all transient class fields
        initTransient();
        resetTo(null);
    }

    // Follow given moves in the tree
    public void followMoves(List<String> moves) {
        // Stops at the first null or unknown move, leaving current on the last one matched.
        current = root;
        for(String nextMove :moves) {
            if(nextMove == null || !goToMove(nextMove))
                break;
        }
    }

    /**
     * Writes one record in the format readMoves expects: move, short move, FEN and captured-piece
     * ordinal. Nothing is written at the root.
     */
    public void writeCurrentMove(DataOutputStream out)
        throws Exception {
        if(current != root) {
            out.writeUTF(current.move);
            out.writeUTF(current.move_short);
            out.writeUTF(current.fen);
            out.writeByte(current.capturedPiece.ordinal());
        }
    }

    // Read more moves into current position
    public void readMoves(DataInputStream in, String fen)
        throws IOException {
        // A null fen means the stream continues the existing main line. The leading records only
        // advance along first children and are not compared with the tree.
        boolean gotNewMove = false, followLine = false;
        if(fen == null)
            followLine = true;
        if(followLine)
            // The line already exists, just advance the tree
            current = root;
        else
            resetTo(fen);
        while(true) {
            try {
                String move = in.readUTF();
                try {
                    String moveShort = in.readUTF();
                    String newFen = in.readUTF();
                    // An ordinal outside Piece's range throws ArrayIndexOutOfBoundsException.
                    byte capturedIndex = in.readByte();
                    if(followLine && goForward())
                        continue;
                    addMove(move, moveShort, newFen, pieces[capturedIndex]);
                    gotNewMove = true;
                }
                catch(EOFException ex) {
                    // End of data inside a record is an error, while end of data before a record
                    // is the normal end.
                    throw new IOException();  // unclean exit
                }
            }
            catch(EOFException ex) {
                break;  // normal exit
            }
        }
        // After new moves, the browse position is left one move behind current.
        if(gotNewMove)
            aux = current.parent;
        else
            // No more moves were read, follow existing line
            aux = current;
    }

    // Follow given moves in the browse field
    public void browseMoves(List<String> moves) {
        aux = root;
        for(String nextMove :moves) {
            if(nextMove == null || !browseToMove(nextMove))
                break;
        }
    }

    /**
     * A move whose short form already exists under current is rejected, leaving current and aux
     * unchanged.
     */
    public boolean addMove(String move, String moveShort, String fen, Piece capturedPiece) {
        ListIterator<MoveNode> it = current.children.listIterator();
        while(it.hasNext()) {
            if(moveShort.equals(it.next().move_short)) return false;
        }
        current = new MoveNode(current, move, moveShort, fen, capturedPiece);
        aux = current;
        return true;
    }

    public boolean goBack() {
        if(current.parent != null) {
            current = current.parent;
            return true;
        }
        return false;
    }

    public boolean browseBack() {
        if (aux.parent != null) {
            aux = aux.parent;
            return true;
        }
        return false;
    }

    public boolean goForward() {
        if (!current.children.isEmpty()) {
            current = current.children.get(0);
            return true;
        }
        return false;
    }

    public boolean browseForward() {
        if (!aux.children.isEmpty()) {
            aux = aux.children.get(0);
            return true;
        }
        return false;
    }

    public boolean goToMove(String moveShort) {
        ListIterator<MoveNode> it = current.children.listIterator();
        while(it.hasNext()) {
            MoveNode nextNode = it.next();
            if(moveShort.equals(nextNode.move_short)) {
                current = nextNode;
                return true;
            }
        }
        return false;
    }

    private boolean browseToMove(String moveShort) {
        ListIterator<MoveNode> it = aux.children.listIterator();
        while(it.hasNext()) {
            MoveNode nextNode = it.next();
            if(moveShort.equals(nextNode.move_short)) {
                aux = nextNode;
                return true;
            }
        }
        return false;
    }

    public void resetTo(String fen) {
        root = new MoveNode(fen);
        current = root;
        aux = root;
    }

    /**
     * Returns the detached subtree. Its parent field still points to the old parent.
     */
    public MoveNode removeCurrent() {
        // Remove move that got us to the current position
        if (current.parent == null) return null;
        // Remove current from parent's children
        current.parent.children.remove(current);
        MoveNode oldPosition = current;
        current = current.parent;
        aux = current;
        return oldPosition;
    }

    /**
     * The node's parent field is not changed here.
     */
    public void attachNode(MoveNode node) {
        // Attach the node at current position
        current.children.add(node);
        current = node;
        aux = node;
    }

    public boolean hasNoMoves() {
        // The MoveHistory is empty if there are no children
        // under the initial node.
        return root.children.isEmpty();
    }

    /**
     * Also updates moveCount as a side effect.
     */
    public String getMoveText() {
        List<String> moves = getMoves(false);
        moveCount = moves.size();
        if (moveCount > 0) {
            StringBuilder sb = new StringBuilder(moveCount * 5);
            sb.append(moves.get(0));
            for (int i = 1; i < moveCount; ++i) {
                sb.append(' ');
                sb.append(moves.get(i));
            }
            return sb.toString();
        }
        return "";
    }

    private List<String> getMoves(boolean fromBrowse) {
        // From the current position, work our way back
        // to the ROOT and get all the moves in between
        MoveNode node = fromBrowse ? aux : current;
        LinkedList<String> moves = new LinkedList<>();
        // Only the root has a null move, so this walks from the node back to the root and returns
        // the long-form moves root first.
        while ((node.move != null)) {
            moves.addFirst(node.move);
            node = node.parent;
        }
        return moves;
    }

    /**
     * move_number is a ply count from the root. Example: 3 gives black to move in turn 2, written
     * "2...". Black's move number is also written for the main-line child of a branching node,
     * because variations are printed between it and the previous move. Example output: "1.e4 e5
     * (1...c5 2.Nf3) 2.Nf3".
     */
    private void appendNotation(MoveNode currentNode, int move_number) {
        // The move number is the turn number times 2 + (0 if white, 1 if black)
        List<MoveNode> children = currentNode.children;
        int childCount = children.size();
        if (childCount == 0) return;
        boolean whiteToMove = (move_number & 1) == 0;
        int turn = (move_number >> 1) + 1;
        String separator = whiteToMove ? "." : "...";
        int child_move_number = move_number + 1;
        // Every node writes a leading space, and getNotation drops the first one.
        pgnBuilder.append(' ');
        try {
            if (whiteToMove || ((currentNode.parent.children.size() > 1)
                    && (currentNode == currentNode.parent.children.get(0)))) {
                pgnBuilder.append(turn).append(separator);
            }
        }
        // Need to check for NullPointerException to see if the current node has
        // no parent, in which case we should just write the move number by itself.
        catch (NullPointerException ex) {
            pgnBuilder.append(turn).append(separator);
        }
        pgnBuilder.append(children.get(0).move_short);
        for (int i = 1; i < childCount; ++i) {
            // If there's multiple children then we are at the start of a branch
            // So add parentheses to contain the variation in readable form.
            pgnBuilder.append(' ').append('(')
                     .append(turn).append(separator)
                     .append(children.get(i).move_short);
            // Recurse into variation
            appendNotation(children.get(i), child_move_number);
            pgnBuilder.append(')');
        }
        // Continue with the main path
        appendNotation(children.get(0), child_move_number);
    }

    public String getNotation() {
        pgnBuilder.setLength(0);
        appendNotation(root, 0);
        if (pgnBuilder.length() > 0) {
            pgnBuilder.deleteCharAt(0);
        }
        return pgnBuilder.toString();
    }

    /**
     Parse the notation starting at a given position. When the notation
     contains variations in parentheses the function tries to parse the
     line the position belongs to, which may involve going back and forth
     a few times. This can be seen as extracting a chess line from a chess
     study.
     The function tries to come as close as possible to the indicated position
     @param notation Chess moves in algebraic notation
     @param eye_pos Position of the theoretical 'eye' looking at the notation
     @return List of chess moves in notation relevant to the given position
     */
    public List<String> parseMovesAt(String notation, int eye_pos) {
        // Returns the short-form moves of the line ending at the word under eye_pos in text
        // written by getNotation. The result is suitable for followMoves or browseMoves.
        if(eye_pos < 0 || notation.isEmpty())
            // Don't try to parse
            return new ArrayList<>();
        int start, end = eye_pos;
        if(end >= notation.length())
            end = notation.length()-1;
        int depth = 0;
        // Start parsing
        // Move the eye to the start of the current line
        switch(notation.charAt(end)) {
            // On a space, any ')' just before it is stepped over so that closed variations are cut
            // off.
            case ' ':
                do {
                    --end;
                } while(notation.charAt(end) == ')');
                start = end + 1;
                break;
            case ')':
                start = end;
                break;
            default:
                // Inside a word, move to its end so the word itself is included.
                do {
                    if(++end >= notation.length())
                        break;
                } while(notation.charAt(end) != ' ' && notation.charAt(end) != ')');
                start = end;
                break;
        }
        // Extract the line of moves
        notation = notation.substring(0, start).replace(")", " )");
        String [] wordList = notation.split(" *([0-9]+\\.+) *| +");
        ArrayList<String> moveList = new ArrayList<>(wordList.length);
        boolean mainLineDone = false;
        int index = wordList.length;
        // Scanning backward: ')' enters a closed variation that is ignored until its '('. A '(' at
        // depth 0 leaves the current variation, and the parent line's next move is the one that
        // variation replaced. Example: "1.e4 e5 (1...c5 2.Nf3" gives [e4, c5, Nf3].
        while(--index > 0) {
            String word = wordList[index];
            switch(word) {
                case ")":
                    ++depth;
                    break;
                case "(":
                    if(depth > 0) {
                        --depth;
                    }
                    else {
                        // We just came from an unrelated variation
                        mainLineDone = true;
                    }
                    break;
                default:
                    if(depth == 0) {
                        if(mainLineDone) {
                            // Skip the main line move that the variation replaces
                            mainLineDone = false;
                        }
                        else
                            moveList.add(0, word);
                    }
            }
        }
        return moveList;
    }

    public String getFen() {
        return current.fen;
    }

    public String getMove() {
        return current.move;
    }

    public String getRootFen() {
        return root.fen;
    }

    public void saveCurrent() {
        savedNode = current;
    }

    /**
     * Each call moves the saved node one step toward the root. After the root it returns null.
     */
    public MoveNode takeSaved() {
        MoveNode temp = savedNode;
        if (temp != null) savedNode = savedNode.parent;
        return temp;
    }

    public MoveNode getBrowseNode() {
        return aux;
    }

    public boolean isBrowsingCurrent() {
        return aux == current;
    }

    public int getMoveCount() {
        return moveCount;
    }

    /**
     * x and y are the start and exclusive end of the move text, including its move number, in
     * getNotation's output. The same Point is reused across calls. It stays (0,0) with no moves.
     */
    public Point getMovePosition(boolean fromBrowse) {
        movePosition.set(0, 0);
        List<String> moves = getMoves(fromBrowse);
        if(moves.size() == 0)
            return movePosition;  // no moves yet
        try {
            // layoutNode throws once the move is found, which stops the walk.
            layoutNode(root, 0, 0, moves);
        }
        catch(IllegalStateException ex) { }
        return movePosition;
    }

    /**
     * Counts at most three digits, so lengths match the text only for turns below 1000.
     */
    private int digitWidth(int number) {
        if(number < 10)
            return 1;
        if(number < 100)
            return 2;
        return 3;
    }

    // Returns the text length of the notation below currentNode; throws
    // IllegalStateException once the position of the last move was found.
    private int layoutNode(MoveNode currentNode, int move_number, int offset, List<String> rightMoves)
            throws IllegalStateException {
        List<MoveNode> children = currentNode.children;
        int childCount = children.size();
        if (childCount == 0) return 0;
        boolean whiteToMove = (move_number & 1) == 0;
        String separator = whiteToMove ? "." : "...";
        int child_move_number = move_number + 1;
        int length = 0;
        int turnLength = digitWidth((move_number>>1)+1) + separator.length();
        try {
            if (whiteToMove || ((currentNode.parent.children.size() > 1)
                    && (currentNode == currentNode.parent.children.get(0)))) {
                length += turnLength;
            }
        }
        // Check for NullPointerException to see if the current node has
        // no parent, in which case we should add the move number.
        catch (NullPointerException ex) {
            length += turnLength;
        }
        length += children.get(0).move_short.length();
        List<String> remainingMoves = null;
        if(rightMoves != null) {
            // rightMoves is indexed by ply, so move_number picks the move at this depth.
            if(children.get(0).move.equals(rightMoves.get(move_number))) {
                if(move_number == rightMoves.size()-1) {
                    movePosition.x = offset;
                    movePosition.y = movePosition.x + length;
                    throw new IllegalStateException();
                }
                remainingMoves = rightMoves;
            }
        }
        length++;
        for (int i = 1; i < childCount; ++i) {
            // If there's multiple children then we are at the start of a branch
            // So add parentheses to contain the variation in readable form.
            length += 2;
            int moveTextLength = turnLength + children.get(i).move_short.length();
            List<String> subMoves = null;
            if(rightMoves != null) {
                if(children.get(i).move.equals(rightMoves.get(move_number))) {
                    if(move_number == rightMoves.size()-1) {
                        movePosition.x = offset-1+length;
                        movePosition.y = movePosition.x + moveTextLength;
                        throw new IllegalStateException();
                    }
                    subMoves = rightMoves;
                }
            }
            length += moveTextLength;
            // Recurse into variation
            int subLength = layoutNode(children.get(i), child_move_number, offset + length, subMoves);
            length += subLength + 1; // +1 for ')'
        }
        // Continue with the main path
        length += layoutNode(children.get(0), child_move_number, offset + length, remainingMoves);
        return length;
    }

    /**
     * Returns the same reused list for each side, cleared on every call. Non-captures appear as
     * Piece.NONE. The most recent move comes first.
     */
    public Deque<Piece> getCapturedPieces(boolean fromBrowse, boolean forWhite) {
        // Create empty list at requested location
        LinkedList<Piece> results = forWhite ? capturedPiecesPrimary : capturedPiecesSecondary;
        results.clear();
        MoveNode node = fromBrowse ? aux : current;
        // Position growing list at the requested side's turn
        if(ChessBoard.isWhiteToMoveFen(node.fen) != forWhite && node.parent != null) {
            node = node.parent;
        }
        // Step back two moves at a time, retrieving the captured piece
        while(node != root) {
            results.add(node.capturedPiece);
            node = node.parent;
            if(node == root) break;
            node = node.parent;
        }
        return results;
    }

    /**
     * Only the main line is checked: true when it has fewer than two moves.
     */
    public boolean isTrivial() {
        return root.children.size() == 0 || root.children.get(0).children.size() == 0;
    }
}
